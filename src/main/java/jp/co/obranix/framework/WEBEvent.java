/*
 * Carries a web load request: its type, target URL and recreate flag.
 */
package jp.co.obranix.framework;

final class WEBEvent
{
    static final int TypeLoad = 0;

    final int type;

    String url;
    boolean recreate;

    WEBEvent(final int type) {
        this.type = type;
    }
}
