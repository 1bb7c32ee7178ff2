/*
 * Three static FIFO queues, each locked separately, carry events between threads: UI events, sound
 * events (also UIEvent objects) and web events. post appends under the queue's lock. receive
 * copies the queue into a new list and clears it under the same lock, so each event is handed to
 * exactly one receive. An empty queue gives an empty list. clear drains all three queues and
 * discards their contents.
 */
package jp.co.obranix.framework;

import java.util.LinkedList;
import java.util.Queue;

// Event queues between the engine's threads and the UI thread: each receive hands over all that was posted since the last one.
final class EventQueue
{
    private static final Queue<UIEvent>  uiQ_  = new LinkedList<UIEvent>();
    private static final Queue<UIEvent>  sndQ_ = new LinkedList<UIEvent>();
    private static final Queue<WEBEvent> webQ_ = new LinkedList<WEBEvent>();

    static void postUIEvent(final UIEvent evt)
    {
        post(uiQ_, evt);
    }

    static Queue<UIEvent> receiveUIEvent()
    {
        return receive(uiQ_);
    }

    static void postSNDEvent(final UIEvent evt)
    {
        post(sndQ_, evt);
    }

    static Queue<UIEvent> receiveSNDEvent()
    {
        return receive(sndQ_);
    }

    static void postWEBEvent(final WEBEvent evt)
    {
        post(webQ_, evt);
    }

    static Queue<WEBEvent> receiveWEBEvent()
    {
        return receive(webQ_);
    }

    static void clear()
    {
        receive(uiQ_);
        receive(sndQ_);
        receive(webQ_);
    }

    private static <T> void post(final Queue<T> q, final T evt)
    {
        synchronized (q) {
            q.add(evt);
        }
    }

    private static <T> Queue<T> receive(final Queue<T> q)
    {
        synchronized (q) {
            final Queue<T> r = new LinkedList<T>(q);
            q.clear();
            return r;
        }
    }
}
