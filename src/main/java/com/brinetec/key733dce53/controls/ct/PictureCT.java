package com.brinetec.key733dce53.controls.ct;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.controls.MMDImageView;
import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.DataSourceMng;
import com.brinetec.key733dce53.model.GlobalState;
import com.brinetec.key733dce53.model.RemoteStorageMng;
import com.brinetec.key733dce53.model.StateMachine;
import com.brinetec.key733dce53.model.Utils;

import java.io.File;

public class PictureCT extends ControlCT {
	/**
	 * Kept on this object, so a later initLayout call shows the preview again instead of loading
	 * from the path.
	 */
	protected Bitmap previewBitmap;
	public Uri pictureUriToCompute = null;
	protected MMDImageView iv = null;
	protected Configuration.FreeLayoutState.PictureControl pcControl;

	public PictureCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
		pcControl = (Configuration.FreeLayoutState.PictureControl)control;
	}

	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ctpicture, parent, false);
		iv = ((MMDImageView)view);
		iv.setControl(this);
		iv.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		iv.setBorder(control.borderColor, control.borderSize);
		// MATCH_INSIDE uses FIT_CENTER, FILL uses FIT_XY, and any other mode uses CENTER_INSIDE.
		if (pcControl.stretchMode == Configuration.FreeLayoutState.PictureControl.StretchMode.MATCH_INSIDE) {
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else if (pcControl.stretchMode == Configuration.FreeLayoutState.PictureControl.StretchMode.FILL) {
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		if (previewBitmap != null) {
			setPreview(previewBitmap);
		} else {
			if (!pcControl.path.startsWith("ds://")) {
				String appkey = context.getString(R.string.app_key);
				// The configured path is appended directly to the configuration folder, with no
				// separator added here.
				String filePath = Utils.getAppConfigurationFolder(appkey) + pcControl.path;
				Uri pictureUri = Uri.parse(filePath);
				if (pcControl.borderEffect == Configuration.FreeLayoutState.PictureControl.BorderEffect.FADING) {
					pictureUriToCompute = Uri.parse("file://" + filePath);
				}
				// An OutOfMemoryError while decoding is caught and printed, which leaves the view
				// without an image instead of ending the app.
				try {
					iv.setImageURI(pictureUri);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			} else {
				// With no data-source item, or a reference that resolves to null, no image is set.
				DataSourceMng.DataSourceItem currentDSI = DataSourceMng.getDataSourceItemForControl(this);
				if (currentDSI != null) {
					String picturePath = currentDSI.getValueFromDSReference(pcControl.path);
					if(picturePath != null) {
						if (picturePath.startsWith("mmdrst://")) {
							String pictureURL = RemoteStorageMng.getStoredFileURL(context, picturePath);
							if (pictureURL != null) {
								// The last argument is true only when the border effect is FADING.
								UrlImageViewHelper.setUrlDrawable(iv, pictureURL, R.drawable.loading, pcControl.borderEffect == Configuration.FreeLayoutState.PictureControl.BorderEffect.FADING);
							}
						} else if (picturePath.startsWith("http://") || picturePath.startsWith("https://")) {
							// An http or https value is passed to the helper as it is. Any other
							// scheme leaves the view empty.
							UrlImageViewHelper.setUrlDrawable(iv, picturePath, R.drawable.loading, pcControl.borderEffect == Configuration.FreeLayoutState.PictureControl.BorderEffect.FADING);
						}
					}
				}
			}
		}
		// An empty onselect leaves the picture without a click listener.
		if (!control.onselect.equals("")) {
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					GlobalState gs = Utils.getApplication(context);
					// The data-source item is looked up again when the picture is tapped, not when
					// the view is built.
					DataSourceMng.DataSourceItem localDSI = DataSourceMng.getDataSourceItemForControl(PictureCT.this);
					gs.setDataSourceItem(localDSI);
					gs.getStateMachine().browse(context, control.onselect, (StateMachine.ControlCapableState)context, localDSI, control.state);
				}
			});
		}
	}
	/**
	 * Needs initLayout to have run, because it casts view. Objects that are not a Bitmap are
	 * ignored.
	 */
	public void setPreview(Object previewObject) {
		ImageView imView = (ImageView)view;
		if (previewObject instanceof Bitmap) {
			this.previewBitmap = (Bitmap)previewObject;
			imView.setImageBitmap(previewBitmap);
		}
    }

	public Uri getOpenFileUri() {
		Uri uri = null;
		if (!pcControl.path.startsWith("ds://")) {
			String appkey = context.getString(R.string.app_key);
			String filePath = Utils.getAppConfigurationFolder(appkey) + pcControl.path;
			uri = Uri.fromFile(new File(filePath));
		}
		return uri;
	}
}
