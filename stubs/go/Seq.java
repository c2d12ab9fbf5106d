// Stand-in for the gomobile binding runtime's go.Seq, which Prirerio touches before loading its
// native library (not among the files): touch() does nothing here.
package go;

public abstract class Seq {

    private Seq() {
    }

    public static void touch() {
    }
}
