package com.quanotro.yugiohprices;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Shows one image full-screen with zoom and pan. Expects the extras "title" and "image_url".
 */
public class ViewFullImageActivity extends AppCompatActivity {

    private PhotoViewAttacher mAttacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Inflate layout
        setContentView(R.layout.activity_view_full_image);

        // Set activity title
        setTitle(getIntent().getExtras().getString("title"));

        // Get image URL
        String cover_url = getIntent().getExtras().getString("image_url");

        // Load the image into the image view (card back as placeholder)
        ImageView coverView = (ImageView)findViewById(R.id.image);
        Picasso.with(this)
                .load(cover_url)
                .placeholder(R.drawable.card_back)
                .error(R.drawable.card_missing)
                .into(coverView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Null only when the image came from memory at once, before the attacher
                        // below was made; its update() then covers it.
                        if (mAttacher != null) {
                            mAttacher.update();
                        }
                    }
                    @Override
                    public void onError() {}
                });

        // Enable zooming and panning on the image
        mAttacher = new PhotoViewAttacher(coverView);
        // Picasso fills the view in the background, so the image may arrive after the attacher is
        // set up here: the callback above updates it then.
        mAttacher.update();

    }

}
