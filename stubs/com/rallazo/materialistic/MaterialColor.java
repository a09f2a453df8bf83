// Stand-in for the maker's own library com.rallazo.materialistic (not served): the Material
// palette shades the app names.
package com.rallazo.materialistic;

public final class MaterialColor {

    private MaterialColor() {}

    public enum Red {
        _300(0xffe57373), _600(0xffe53935);

        private final int mColor;

        Red(int color) {
            mColor = color;
        }

        public int getAsColor() {
            return mColor;
        }
    }
}
