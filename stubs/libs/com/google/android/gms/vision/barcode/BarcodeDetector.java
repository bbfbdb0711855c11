/*
 * Stand-in for the unserved play-services-vision library (com.google.android.gms:play-services-vision):
 * only the members the app calls. QR codes are read with zxing from the frame's picture; QR_CODE is
 * the only format the app asks for, so it is the only one read.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public final class BarcodeDetector extends Detector<Barcode> {
    private final int barcodeFormats;

    private BarcodeDetector(int barcodeFormats) {
        this.barcodeFormats = barcodeFormats;
    }

    /** The QR code found in the frame's picture (at key 0); none when there is none or QR codes are not asked for. */
    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        // A mask of 0 stands for all formats, as in the library, so QR codes are read then too; a
        // mask without the QR bit gives nothing, even for barcodes the library would find.
        if (barcodeFormats != 0 && (barcodeFormats & Barcode.QR_CODE) == 0) {
            return barcodes;
        }
        Bitmap picture = frame.getBitmap();
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        try {
            Barcode barcode = new Barcode();
            barcode.rawValue = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels)))).getText();
            barcodes.append(0, barcode);
        } catch (ReaderException e) {
            // No readable QR code in this picture.
        }
        return barcodes;
    }

    public static class Builder {
        private final Context context;
        private int barcodeFormats;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setBarcodeFormats(int barcodeFormats) {
            this.barcodeFormats = barcodeFormats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(barcodeFormats);
        }
    }
}
