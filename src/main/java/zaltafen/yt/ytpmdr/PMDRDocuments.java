/*
 * Shows document images from raw resources one page at a time. The spinner picks one of four
 * documents, and the previous and next buttons step through its pages. The spinner listener sets
 * imall, arrlength and arrnow and sets up the buttons for page 0. Each button click then moves
 * arrnow by one and disables whichever button would step past either end. Tapping the image
 * toggles between FIT_START and CENTER_INSIDE scaling.
 */
package zaltafen.yt.ytpmdr;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import zaltafen.yt.R;

public class PMDRDocuments extends Activity {
    private ImageView imagev;
    private Button btfor;
    private Button btnext;
    private Spinner sp;

    /**
     * These are the page lists for the spinner entries: the first document has one page and the
     * others have five, five and six. Spinner position n uses the (n+1)th array.
     */
    private int[] im1 = {R.raw.p001};
    private int[] im2 = {R.raw.p101, R.raw.p102, R.raw.p103, R.raw.p104, R.raw.p105};
    private int[] im3 = {R.raw.p201, R.raw.p202, R.raw.p203, R.raw.p204, R.raw.p205};
    private int[] im4 = {R.raw.p301, R.raw.p302, R.raw.p303, R.raw.p304, R.raw.p305, R.raw.p306};

    /**
     * arrlength and arrnow describe the document held in imall. imall is assigned only by the
     * spinner listener.
     */
    int arrlength = 0;
    int arrnow = 0;
    private int[] imall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_pmdrimage);

        imagev = findViewById(R.id.pmdrimagep);
        // The toggle checks for FIT_START, so any other scale type switches to FIT_START on the
        // first tap.
        imagev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imagev.getScaleType() == ImageView.ScaleType.FIT_START) {
                    imagev.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                } else {
                    imagev.setScaleType(ImageView.ScaleType.FIT_START);
                }
            }
        });
        btfor = findViewById(R.id.imagefor);
        btfor.setOnClickListener(new BTClick());
        btnext = findViewById(R.id.imagenext);
        btnext.setOnClickListener(new BTClick());
        sp = findViewById(R.id.pmdrimagesp);
        String[] spItem = {
                Messages.getString("PMDRDocuments.0"),
                Messages.getString("PMDRDocuments.1"),
                Messages.getString("PMDRDocuments.2"),
                Messages.getString("PMDRDocuments.3")};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spItem);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        sp.setOnItemSelectedListener(new ItemSelect());
    }

    class BTClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The bounds checks run after the move, keeping arrnow within 0 to arrlength-1. On a
            // five-page document, stepping next from page 3 to 4 disables next, and stepping back
            // to 3 enables it again.
            if (v == btfor) {
                arrnow -= 1;
                imagev.setImageResource(imall[arrnow]);
                if (arrnow == 0) {
                    btfor.setEnabled(false);
                } else {
                    btfor.setEnabled(true);
                }
                if (arrnow == arrlength - 1) {
                    btnext.setEnabled(false);
                } else {
                    btnext.setEnabled(true);
                }

            } else if (v == btnext) {
                arrnow += 1;
                imagev.setImageResource(imall[arrnow]);
                if (arrnow == 0) {
                    btfor.setEnabled(false);
                } else {
                    btfor.setEnabled(true);
                }

                if (arrnow == arrlength - 1) {
                    btnext.setEnabled(false);
                } else {
                    btnext.setEnabled(true);
                }

            }
        }
    }

    class ItemSelect implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView parent, View view, int position, long idpositon) {
            // Each case resets to page 0 with previous disabled. Next is enabled only for the
            // three multi-page documents; case 0 has a single page, so both buttons are off.
            switch (position) {
                case 0:
                    arrlength = 1;
                    arrnow = 0;
                    imall = im1;
                    imagev.setImageResource(im1[0]);
                    btfor.setEnabled(false);
                    btnext.setEnabled(false);
                    break;
                case 1:
                    arrlength = im2.length;
                    imall = im2;
                    arrnow = 0;
                    imagev.setImageResource(im2[0]);
                    btfor.setEnabled(false);
                    btnext.setEnabled(true);
                    break;
                case 2:
                    arrlength = im3.length;
                    imall = im3;
                    arrnow = 0;
                    imagev.setImageResource(im3[0]);
                    btfor.setEnabled(false);
                    btnext.setEnabled(true);
                    break;
                case 3:
                    arrlength = im4.length;
                    imall = im4;
                    arrnow = 0;
                    imagev.setImageResource(im4[0]);
                    btfor.setEnabled(false);
                    btnext.setEnabled(true);
                    break;
            }
        }

        /**
         * The current document stays shown.
         */
        @Override
        public void onNothingSelected(AdapterView parent) {

        }
    }
}
