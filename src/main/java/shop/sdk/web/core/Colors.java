package shop.sdk.web.core;

public final class Colors {
    public static final int transparent = R.color.transparent;
    public static final int white = R.color.white;
    public static final int title_color = R.color.title_color;
}
