/*
 * Event kinds with fixed numeric codes, exposed through NumberedEnum.getNumber; code 0 marks an
 * unknown event.
 */
package app.enums;

public enum EventType implements encoding.NumberedEnum {
    UNKNOWN_EVENT(0),
    MESSAGE_DELIVERED(1),
    MESSAGE_OPEN(2);
    public final int code;

    EventType(int code) {
        this.code = code;
    }

    @Override
    public final int getNumber() {
        return this.code;
    }
}
