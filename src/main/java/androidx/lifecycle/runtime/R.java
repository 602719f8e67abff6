package androidx.lifecycle.runtime;

public final class R {

    private R() {
    }

    // aapt-generated resource constants for this library.
    public static final class id {
        public static int view_tree_lifecycle_owner = 0x7f0a05bc;

        private id() {
        }
    }
}
