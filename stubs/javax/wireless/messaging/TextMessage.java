/*
 * Stand-in for javax.wireless.messaging.TextMessage of the Wireless Messaging API (JSR-120).
 * Written from the callers only: AccountForm.sendSms calls setPayloadText.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
