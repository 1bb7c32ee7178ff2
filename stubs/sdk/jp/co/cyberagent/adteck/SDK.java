// Stand-in for the CyberAgent ad SDK's holder class (jp.co.cyberagent.adteck.SDK): only its Listener,
// called by CARAdIdManager once the advertising id is read.
package jp.co.cyberagent.adteck;

public final class SDK
{
    public interface Listener
    {
        void onSDKReady();
    }
}
