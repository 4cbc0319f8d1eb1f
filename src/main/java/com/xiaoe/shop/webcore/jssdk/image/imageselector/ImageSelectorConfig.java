/*
 * Holds the picker's settings in package-private fields that ImageSelectorActivity reads directly.
 * Builder is itself a config whose void setters fill those fields and whose build returns the same
 * object, so setter calls made after build still change the built config. Unset fields keep Java
 * defaults: maxNum 0, single select, and a null pathList, which the picker's copy cannot accept.
 */
package com.xiaoe.shop.webcore.jssdk.image.imageselector;

import java.util.List;

public class ImageSelectorConfig {
    DefaultImageLoader loader;
    int statusBarColor;
    int titleBgColor;
    int titleTextColor;
    int buttonTextColor;
    /**
     * Upper bound on picks, read only when multiSelect is set.
     */
    int maxNum;
    List<String> pathList;
    String filePath;
    boolean multiSelect;
    int requestCode;

    public static class Builder extends ImageSelectorConfig {

        public Builder(DefaultImageLoader loader) {
            this.loader = loader;
        }

        public void statusBarColor(int color) {
            statusBarColor = color;
        }

        public void titleBgColor(int color) {
            titleBgColor = color;
        }

        public void titleTextColor(int color) {
            titleTextColor = color;
        }

        public void buttonTextColor(int color) {
            buttonTextColor = color;
        }

        public void maxNum(int maxNum) {
            this.maxNum = maxNum;
        }

        public void pathList(List<String> paths) {
            pathList = paths;
        }

        public void filePath(String filePath) {
            this.filePath = filePath;
        }

        public void multiSelect() {
            multiSelect = true;
        }

        public void requestCode(int requestCode) {
            this.requestCode = requestCode;
        }

        public ImageSelectorConfig build() {
            return this;
        }
    }
}
