// Replacement for the EpMedia library (package VideoHandle), which the registry does not serve:
// the callback of an EpEditor run.
package VideoHandle;

public interface OnEditorListener {
    void onSuccess();

    void onFailure();

    /** Fraction done, 0..1. */
    void onProgress(float progress);
}
