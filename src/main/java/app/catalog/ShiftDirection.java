package app.catalog;

/** Direction of AppUtils.shiftByte's one-bit rotation. */
public enum ShiftDirection {
	smLeft,
	smRight
}
