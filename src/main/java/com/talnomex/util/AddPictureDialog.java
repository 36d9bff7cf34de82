/*
 * Shows a full-width dialog with camera and gallery buttons whose click handlers the caller
 * supplies. The buttons are found only in onCreate, which Dialog runs on first show, so both
 * setters need that to have happened. Called earlier, the fields are still null and the calls
 * throw NullPointerException.
 */
package com.talnomex.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import com.talnomex.conferencepef.R;

public class AddPictureDialog extends Dialog {
	
	Context context;
	Button camera, gallery;

	public AddPictureDialog(Context context) {
		super(context, R.style.CustomDialogTheme);
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_picture_dialog_layout);
		
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        camera = (Button) findViewById(R.id.add_picture_dialog_camera_btn);
        gallery = (Button) findViewById(R.id.add_picture_dialog_gallery_btn);
        
        
	}
	
	public void setCameraOnClickListener(View.OnClickListener listener) {
		camera.setOnClickListener(listener);
	}
	
	public void setGalleryOnClickListener(View.OnClickListener listener) {
		gallery.setOnClickListener(listener);
	}

}
