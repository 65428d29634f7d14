/*
 * Fills the root layout with images that all go through the same path: compress scales a bitmap to
 * a square of the given size, compressNoColor turns its near-white pixels transparent in place,
 * and addBitmap wraps the result in an ImageView appended to root. onCreate feeds it a fixed list
 * of drawable resources first, then one glyph bitmap per character of a text string. root must be
 * assigned before the first addBitmap call, which onCreate ensures by looking it up right after
 * setContentView.
 */
package com.vellenia.dgkwl.thermometer.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.vellenia.dgkwl.R;

public class TestActivity extends AppCompatActivity {

    /**
     * Every addBitmap call appends to this layout; it stays null until onCreate finds it by id.
     */
    private LinearLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        root = findViewById(R.id.root);

        // Each resource comes out 20×20 whatever its size or aspect ratio, and images appear in
        // call order: b1 to b16, then h1 to h12, then the characters.
        Bitmap b1 = BitmapFactory.decodeResource(getResources(), R.drawable.b1);
        addBitmap(compress(20, b1));
        Bitmap b2 = BitmapFactory.decodeResource(getResources(), R.drawable.b2);
        addBitmap(compress(20, b2));
        Bitmap b3 = BitmapFactory.decodeResource(getResources(), R.drawable.b3);
        addBitmap(compress(20,b3));
        Bitmap b4 = BitmapFactory.decodeResource(getResources(), R.drawable.b4);
        addBitmap(compress(20,b4));
        Bitmap b5 = BitmapFactory.decodeResource(getResources(), R.drawable.b5);
        addBitmap(compress(20,b5));
        Bitmap b6 = BitmapFactory.decodeResource(getResources(), R.drawable.b6);
        addBitmap(compress(20,b6));
        Bitmap b7 = BitmapFactory.decodeResource(getResources(), R.drawable.b7);
        addBitmap(compress(20,b7));
        Bitmap b8 = BitmapFactory.decodeResource(getResources(), R.drawable.b8);
        addBitmap(compress(20,b8));
        Bitmap b9 = BitmapFactory.decodeResource(getResources(), R.drawable.b9);
        addBitmap(compress(20,b9));
        Bitmap b10 = BitmapFactory.decodeResource(getResources(), R.drawable.b10);
        addBitmap(compress(20,b10));
        Bitmap b11 = BitmapFactory.decodeResource(getResources(), R.drawable.b11);
        addBitmap(compress(20,b11));
        Bitmap b12 = BitmapFactory.decodeResource(getResources(), R.drawable.b12);
        addBitmap(compress(20,b12));
        Bitmap b13 = BitmapFactory.decodeResource(getResources(), R.drawable.b13);
        addBitmap(compress(20,b13));
        Bitmap b14 = BitmapFactory.decodeResource(getResources(), R.drawable.b14);
        addBitmap(compress(20,b14));
        Bitmap b15 = BitmapFactory.decodeResource(getResources(), R.drawable.b15);
        addBitmap(compress(20,b15));
        Bitmap b16 = BitmapFactory.decodeResource(getResources(), R.drawable.b16);
        addBitmap(compress(20,b16));

        Bitmap h1 = BitmapFactory.decodeResource(getResources(), R.drawable.h1);
        addBitmap(compress(20,h1));
        Bitmap h2 = BitmapFactory.decodeResource(getResources(), R.drawable.h2);
        addBitmap(compress(20,h2));
        Bitmap h3 = BitmapFactory.decodeResource(getResources(), R.drawable.h3);
        addBitmap(compress(20,h3));
        Bitmap h4 = BitmapFactory.decodeResource(getResources(), R.drawable.h4);
        addBitmap(compress(20,h4));
        Bitmap h5 = BitmapFactory.decodeResource(getResources(), R.drawable.h5);
        addBitmap(compress(20,h5));
        Bitmap h6 = BitmapFactory.decodeResource(getResources(), R.drawable.h6);
        addBitmap(compress(20,h6));
        Bitmap h7 = BitmapFactory.decodeResource(getResources(), R.drawable.h7);
        addBitmap(compress(20,h7));
        Bitmap h8 = BitmapFactory.decodeResource(getResources(), R.drawable.h8);
        addBitmap(compress(20,h8));
        Bitmap h9 = BitmapFactory.decodeResource(getResources(), R.drawable.h9);
        addBitmap(compress(20,h9));
        Bitmap h10 = BitmapFactory.decodeResource(getResources(), R.drawable.h10);
        addBitmap(compress(20,h10));
        Bitmap h11 = BitmapFactory.decodeResource(getResources(), R.drawable.h11);
        addBitmap(compress(20,h11));
        Bitmap h12 = BitmapFactory.decodeResource(getResources(), R.drawable.h12);
        addBitmap(compress(20,h12));



        String str = "AndroidのCanvasクラスが提供するdrawText()メソッドを使っていたところ、疑問に思ったことがありました。私は1つの格子の中に文字列を描く必要があります。" +
                "文字列が格子の真ん中にあることを望んでいます。格子のcellWidthとcellHeightは知っています。計算することで、描く必要があるテキストのtextWidthとtextHeightも得られます。" +
                "drawTextメソッドのパラメータにはそれぞれテキストの開始xとy座標が指定されていますが、私はテキストを描くときに、文字が真ん中からずれていることに気づきました。" +
                "チェックしてみると、drawTextメソッドで指定された開始座標は、テキストの左下隅の座標を指しています。" +
                "図で説明します。次の図を見てください。";
        // substring(i, i + 1) takes one UTF-16 char per pass, so str must hold at least 341 chars
        // for the loop to finish.
        for (int i=0;i<341;i++) {
            String text = str.substring(i,i+1);
            Bitmap textBitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
            Canvas textCanvas = new Canvas(textBitmap);
            // The glyph is drawn in red on a fresh, fully transparent 20×20 ARGB_8888 bitmap, so
            // only glyph pixels carry colour.
            Paint textPaint = new Paint();
            textPaint.setTextSize(20);
            textPaint.setColor(Color.RED);
            Rect textBound = new Rect();
            textPaint.getTextBounds(text, 0, 1, textBound);
            Log.e("TestActivity", "onCreate:   "+text+textBound.width()+"---"+textBound.height());
            // x = (20 − width) / 2 and baseline y = 18 − (20 − height) / 2, both in integer
            // division. drawText's y is the baseline, not the top, so a glyph 12 wide and 16 high
            // lands at x = 4 with its baseline at y = 16.
            textCanvas.drawText(text, (20 - textBound.width()) / 2, 20 - 2 - (20 - textBound.height()) / 2, textPaint);
            // The bitmap is already 20×20, so compress scales by 1 and only the near-white pass
            // can change it.
            addBitmap(compress(20,textBitmap));
        }
    }
    /**
     * Uses separate x and y factors so the result is always scale × scale pixels, with filtering
     * on. A 400×200 source gets factors 0.05 and 0.1 and comes out 20×20. Near-white pixels of the
     * new bitmap are then cleared in place before it is returned.
     */
    private Bitmap compress(int scale,Bitmap bitmap){
        Matrix matrix = new Matrix();
        // 按照给定的宽和高进行缩放
        matrix.setScale(scale*1f/bitmap.getWidth(), scale*1f/bitmap.getHeight());
        // 生成新的图片
        Bitmap newBitMap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        compressNoColor(newBitMap);
        return newBitMap;
    }
    /**
     * 处理图片中白色部分
     */
    private void compressNoColor(Bitmap originBitmap) {
        // Rewrites every pixel with setPixel, so the bitmap must be mutable; a 20×20 image costs
        // 400 reads, 400 writes and 400 log lines.
        int width = originBitmap.getWidth(), height = originBitmap.getHeight();
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int color = originBitmap.getPixel(x, y);
                int red = Color.red(color);
                int blue = Color.blue(color);
                int green = Color.green(color);
                int alpha = Color.alpha(color);
                // A pixel counts as white only when all three channels are at least 250: (252,
                // 255, 251) becomes fully transparent, while (249, 255, 255) keeps its alpha. The
                // colour channels are kept either way.
                if (green >= 250 && red >= 250 && blue >= 250)
                    alpha = 0;
                Log.e("TestActivity", "compress: "+red+","+green+","+blue );
                originBitmap.setPixel(x, y, Color.argb(alpha, red, green, blue));
            }
        }
    }

    /**
     * Each call adds one new 200×200-pixel ImageView with 10-pixel margins on every side to the
     * end of root.
     */
    private void addBitmap(Bitmap bitmap){
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(bitmap);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(200, 200);
        layoutParams.setMargins(10,10,10,10);
        root.addView(imageView,layoutParams);
    }

}
