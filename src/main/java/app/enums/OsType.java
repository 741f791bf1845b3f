/*
 * Client platforms with fixed numeric codes, exposed through NumberedEnum.getNumber; code 0 marks
 * an unknown OS.
 */
package app.enums;

public enum OsType implements encoding.NumberedEnum {
    UNKNOWN_OS(0),
    ANDROID(1),
    IOS(2),
    WEB(3);
    public final int code;

    OsType(int code) {
        this.code = code;
    }

    @Override
    public final int getNumber() {
        return this.code;
    }
}
