/*
 * Shows the image files whose paths arrive in the "images" string-list extra as a full-screen
 * slider. onCreate hides the status bar and the action bar, then adds one slider view per path,
 * read from local storage. It turns off automatic cycling, so slides change only when the user
 * swipes.
 */
package ir.valsanor.fiza.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;

import ir.valsanor.fiza.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Full-screen gallery of the image files named in the "images" extra.
 */
public class ImageSlider extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        setContentView(R.layout.activity_image_slider);

        SliderLayout slider = (SliderLayout) findViewById(R.id.slider);
        ArrayList<String> images = getIntent().getStringArrayListExtra("images");
        for (String path : images) {
            DefaultSliderView sliderView = new DefaultSliderView(this);
            // Each path is opened as a local File, not a URL, and CenterInside scales the image to
            // fit inside the view without cropping.
            sliderView.image(new File(path)).setScaleType(BaseSliderView.ScaleType.CenterInside);
            slider.addSlider(sliderView);
        }
        // Cycling is stopped after all slides are added, so the gallery waits for the user's
        // swipes.
        slider.stopAutoCycle();
    }
}
