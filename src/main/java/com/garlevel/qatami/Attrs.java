package com.garlevel.qatami;

/**
 * Attribute sets of the app's own views.
 */
final class Attrs {

    private Attrs() {
    }

    static final class Styleable {

        /** fit, heightRatio, parentId, widthRatio: the index order AspectRatioImageView reads. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
