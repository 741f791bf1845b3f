/*
 * Message kinds with fixed numeric codes, exposed through NumberedEnum.getNumber; code 0 marks an
 * unknown type.
 */
package app.enums;

public enum MessageType implements encoding.NumberedEnum {
    UNKNOWN(0),
    DATA_MESSAGE(1),
    TOPIC(2),
    DISPLAY_NOTIFICATION(3);
    public final int code;

    MessageType(int code) {
        this.code = code;
    }

    @Override
    public final int getNumber() {
        return this.code;
    }
}
