package shop.sdk.web.core;

public final class Strings {
    public static final int part_permission_tip = R.string.part_permission_tip;
}
