/*
 * Activates the app from a code that is either typed in or returned by the QR capture screen. Both
 * paths start DownLoadCompanyInfoTask. Its background step downloads a zip archive. Its UI-thread
 * step unzips the archive into the cache folder, copies three images into the company info folder,
 * parses companyinfo.txt with Gson and stores the result through CompanyInfoDao. It then opens
 * DeviceListActivity and closes this screen. A progress dialog stays up from the start of the task
 * until its result is handled, and any failure shows a download-fail toast.
 */
package com.ralsadex.export.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.ralsadex.export.R;
import com.ralsadex.export.common.CommonUnit;
import com.ralsadex.export.common.FileUtils;
import com.ralsadex.export.common.Settings;
import com.ralsadex.export.data.http.DownloadAccessor;
import com.ralsadex.export.data.http.DownloadParameter;
import com.ralsadex.export.db.data.CompanyInfo;
import com.ralsadex.export.db.data.dao.CompanyInfoDao;
import com.ralsadex.export.net.data.ApiUrls;
import com.ralsadex.export.tool.ZipUnit;
import com.ralsadex.export.view.MyProgressDialog;
import com.ralsadex.export.view.OnSingleClickListener;

import java.io.File;

public class StartScanQrActivity extends BaseActivity{
	private Button mScanQrButton;
	private Button mActivationButton;
	private EditText mVerificationCodeView;
	/**
	 * The layout must be set before findView looks up the buttons, and setListener needs the
	 * fields that findView fills.
	 */
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_scan_qr_layout);
		findView();
		setListener();
		setTitle(R.string.activate_title);
	}
	
	private void findView(){
		mScanQrButton = (Button)findViewById(R.id.scan_activation);
		mActivationButton = (Button) findViewById(R.id.btn_activation);
		mVerificationCodeView = (EditText) findViewById(R.id.verification_code);
	}
	
	private void setListener(){
		mScanQrButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.setClass(StartScanQrActivity.this, QRCaptureActivity.class);
				// Request code 0; the scanned result comes back through onActivityResult.
				startActivityForResult(intent, 0);
			}
		});
		mActivationButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				String code = mVerificationCodeView.getText().toString();
				// TextUtils.isEmpty only rejects an empty string, so a code of spaces is still
				// sent to the server.
				if(!TextUtils.isEmpty(code)){
					new DownLoadCompanyInfoTask().execute(code);
				}else{
					CommonUnit.toastShow(StartScanQrActivity.this, R.string.input_verification_code_activation);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, so any OK result takes its code from the
		// "INTENT_ACTION" extra and starts the same task as manual entry.
		if(resultCode == RESULT_OK){
			new DownLoadCompanyInfoTask().execute(data.getStringExtra("INTENT_ACTION"));
		}
	}
	
	/**
	 * Takes the activation code as input and returns whether the download succeeded.
	 */
	class DownLoadCompanyInfoTask extends AsyncTask<String, Void, Boolean>{

		MyProgressDialog myProgressDialog;
		private String code;
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			myProgressDialog = MyProgressDialog.createDialog(StartScanQrActivity.this);
			myProgressDialog.setMessage(R.string.downloading);
			myProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Only the first parameter is used as the code.
			code = params[0];
			DownloadParameter downloadParameter = new DownloadParameter();
			// onPostExecute unzips from this same CACHE_PATH/temp.zip path, so the two paths must
			// stay in step.
			downloadParameter.setSaveFilePath(Settings.CACHE_PATH + File.separator + "temp.zip");
			downloadParameter.setTempFilePath(Settings.TEMP_PATH + File.separator + "temp.zip");
			
			DownloadAccessor downloadAccessor = new DownloadAccessor(StartScanQrActivity.this);
			// The code is put into the URL template with String.format.
			return downloadAccessor.execute(String.format(ApiUrls.DOWNLOAD_COMPANY_INFO, code), downloadParameter);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A null result counts as a failure, the same as false.
			if(result != null && result){ //下载成功
				try {
					// The files read below are expected at the top level of the archive, since it
					// is extracted straight into CACHE_PATH.
					ZipUnit.upZipFile(Settings.CACHE_PATH + File.separator + "temp.zip", Settings.CACHE_PATH);
					FileUtils.copyFile(new File(Settings.CACHE_PATH + File.separator + "aboutIcon.png"), new File(Settings.COMPANY_INFO + File.separator + "aboutIcon.png"));
					FileUtils.copyFile(new File(Settings.CACHE_PATH + File.separator + "loading_640x960.png"), new File(Settings.COMPANY_INFO + File.separator + "loading_640x960.png"));
					FileUtils.copyFile(new File(Settings.CACHE_PATH + File.separator + "back_640x960.png"), new File(Settings.COMPANY_INFO + File.separator + "back_640x960.png"));
					String json = FileUtils.getStringByFile(Settings.CACHE_PATH + File.separator + "companyinfo.txt");
					Gson gson = new Gson();
					CompanyInfo companyInfo = gson.fromJson(json, CompanyInfo.class);
					// If parsing yields null, nothing is stored, but activation still goes on to
					// the device list.
					if(companyInfo != null){
						CompanyInfoDao companyInfoDao = new CompanyInfoDao(getHelper());
						companyInfoDao.createOrUpdate(companyInfo);
					}
					//跳转到下一个页面
					Intent intent = new Intent();
					intent.setClass(StartScanQrActivity.this, DeviceListActivity.class);
					startActivity(intent);
					// Finishing here means Back from the device list does not return to
					// activation.
					finish();
					CommonUnit.toastShow(StartScanQrActivity.this, R.string.activation_success);
				} catch (Exception e) {
					Log.e("--------export err--------", e.getMessage(), e);
					CommonUnit.toastShow(StartScanQrActivity.this, R.string.download_fail);
				}
				myProgressDialog.dismiss();
			}else{
				myProgressDialog.dismiss();
				CommonUnit.toastShow(StartScanQrActivity.this, R.string.download_fail);
			}
		}
	}
}
