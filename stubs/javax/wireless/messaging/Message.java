/*
 * Stand-in for javax.wireless.messaging.Message of the Wireless Messaging API (JSR-120), which
 * AccountForm uses for SMS recharge. Written from the callers only: no member is called.
 */
package javax.wireless.messaging;

public interface Message {
}
