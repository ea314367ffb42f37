// Stand-in for Luban (top.zibin:Luban 1.1.x), written from its callers in this project: only the members they use.
// The callback of an image compression: started, done with the compressed file, or failed. Nothing in the project
// runs the Luban compressor itself (WatermarkCompressListener only implements this callback), so no compressor is provided.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    /** Called when the compression starts. */
    void onStart();

    /** Called with the compressed file when the compression succeeds. */
    void onSuccess(File file);

    /** Called when the compression fails. */
    void onError(Throwable e);
}
