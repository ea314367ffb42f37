package zaltafen.yt.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

/**
 * Barcode / QR scanner. It decodes an image: the file named by the extra "path", the Intent's data
 * uri, or else a picture the user picks from the gallery. A decoded code is returned with
 * RESULT_OK and the text in the extra "result"; the image is kept for BitmapModel.fileToBitmap().
 */
public class CaptureActivity extends Activity {

    public static final String EXTRA_PATH = "path";
    private static final int REQUEST_PICK = 1;

    private ImageView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        preview = findViewById(R.id.preview_view);

        String path = getIntent().getStringExtra(EXTRA_PATH);
        Uri uri = getIntent().getData();
        if (path != null) {
            decode(BitmapFactory.decodeFile(path));
        } else if (uri != null) {
            decode(uri);
        } else {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            decode(data.getData());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void decode(Uri uri) {
        Bitmap bitmap = null;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            LogModel.printEx("YT**CaptureActivity", e);
        }
        decode(bitmap);
    }

    private void decode(Bitmap bitmap) {
        String text = bitmap == null ? null : decodeBitmap(bitmap);
        if (text == null) {
            Toast.makeText(this, R.string.uncomplete_scan, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (preview != null) {
            preview.setImageBitmap(bitmap);
        }
        BitmapModel.saveBitmap(bitmap);
        Intent result = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("result", text);
        result.putExtras(bundle);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * The text of the barcode or QR code in the image; null when none is found.
     */
    public static String decodeBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            return result.getText();
        } catch (Exception e) {
            LogModel.i("YT**CaptureActivity", "decode," + e);
            return null;
        }
    }
}
