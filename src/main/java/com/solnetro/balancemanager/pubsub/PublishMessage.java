/*
 * Holds one message's channel, message type, account ID and optional extra text, filled either by
 * the three-argument constructor or by setters after the empty one.
 */
package com.solnetro.balancemanager.pubsub;

public class PublishMessage {
    public PublishMessage(){

    }
    /**
     * Assigns each argument through its setter; additionalInformation stays null.
     */
    public PublishMessage(String _channel, String _messageType, long _accountID){
        setChannel(_channel) ;
        setMessageType(_messageType);
        setAccountID(_accountID);
    }

    private String channel = null;
    private String messageType = null;
    /**
     * Stays -1 until setAccountID or the three-argument constructor assigns a value.
     */
    private long accountID = -1;
    private String additionalInformation;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public long getAccountID() {
        return accountID;
    }

    public void setAccountID(long accountID) {
        this.accountID = accountID;
    }

    public void setAdditionalInformation( String additionalInformation ){
        this.additionalInformation = additionalInformation;
    }

    public String getAdditionalInformation(){
        return additionalInformation;
    }

    /**
     * Prints a multi-line block with quoted strings and an unquoted account ID;
     * additionalInformation is left out, and unset strings print as null.
     */
    @Override
    public String toString() {
        return "{" +
                "\n\tchannel='" + channel + '\'' +
                "\n\tmessageType='" + messageType + '\'' +
                "\n\taccountID=" + accountID +
                "\n}";
    }
}
