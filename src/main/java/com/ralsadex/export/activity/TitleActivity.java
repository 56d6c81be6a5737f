/*
 * Wraps each subclass's layout in a shared title frame. onCreate installs title_layout through the
 * parent setContentView. The overridden setContentView then inflates subclass layouts into the
 * body frame, so subclasses must call it after super.onCreate has run findView. Setters expose the
 * title, background, right button and back button. The on-screen back view and the system Back key
 * both go through back(), which finishes the screen. Subclasses can also register and unregister a
 * time-zone change receiver.
 */
package com.ralsadex.export.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralsadex.export.R;
import com.ralsadex.export.tool.DateTimeReceiver;

/**
 * 
 * 基本界面Activity
 * 功能： 提供页面显示抽象接口。
 */
public class TitleActivity extends BaseActivity{
	/**
	 * 基础布局
	 */
	private FrameLayout mLayoutRoot, mBody;
	/**
	 * 控件
	 * 返回按钮
	 */
	private TextView mTvBack;
	/**
	 * 右边按钮
	 */
	private Button mRightButton;
	/**
	 * 标题
	 */
	private TextView mTitle;
	
	/**
	 * date 与 time 广播接受者的 变更接收者
	 */
	DateTimeReceiver  mDateTimeReceiver=null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls super directly so the frame itself is not inflated into the still-null body.
		super.setContentView(R.layout.title_layout);
		findView();
		setListener();
	}
	
	@Override
	public void setContentView(int layoutResID){
		// attachToRoot is true, so the inflated views become children of the body frame.
		getLayoutInflater().inflate(layoutResID,mBody,true);
	}
	
	private void findView(){
		mLayoutRoot = (FrameLayout) findViewById(R.id.layout_root);
		mBody = (FrameLayout) findViewById(R.id.body);
		mTvBack = (TextView) findViewById(R.id.tv_back);
		mRightButton = (Button) findViewById(R.id.btn_right);
		mTitle = (TextView) findViewById(R.id.title);
	}
	
	private void setListener(){
		//返回
		mTvBack.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				back();
			}
			
		});
	}
	
	/**
	 * 设置背景图
	 * @param  bgResId
	 */
	public void setBackground(int bgResId) {
		mLayoutRoot.setBackgroundResource(bgResId);
	}
	
	/**
	 * 设置右边按钮显示以及监听
	 * @param textId
	 * @param onClickListener
	 */
	public void setRightButtonClickListener(int textId, View.OnClickListener onClickListener) {
		// The right button is only made visible when a caller supplies its text and listener.
		mRightButton.setVisibility(View.VISIBLE);
		mRightButton.setText(textId);
		mRightButton.setOnClickListener(onClickListener);
	}
	
	/**
	 * 设置返回键为可见*/
	public void setBackVisible() {
		mTvBack.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void setTitle(int textId){
		// Writes to the custom title view instead of the window title.
		mTitle.setText(textId);
	}
	
	public void setTitle(String title){
		mTitle.setText(title);
	}
	
	/*
	 * 返回此Activity
	 */
	@Override
	public void back(){
		finish();
	}
	
	/*
	 *  响应点击返回键，执行返回操作
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Routing the system Back key through back() means a subclass that overrides back()
		// changes both exits.
		back();
	}

	/**
	 * 注册 时区变更 广播信号接受者
	 */
	protected void registerDateTimeReceiver() {
		Log.e(  "TitleActivity" , "registerDateTimeReceiver.....1");
		// The null check stops a second registration of the receiver, which listens only for
		// ACTION_TIMEZONE_CHANGED.
		if(mDateTimeReceiver == null  ){
			mDateTimeReceiver = new DateTimeReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

			registerReceiver(mDateTimeReceiver, intentFilter);
			Log.e(  "TitleActivity" , "registerDateTimeReceiver.....2");
		}
		Log.e(  "TitleActivity" , "registerDateTimeReceiver.....3");

	}

	/**
	 * 注销时区变更广播 接受者
	 */
	protected void unregisterDateTimeReceiver() {
		Log.e(  "TitleActivity" , "unregisterDateTimeReceiver.....1");
		if( mDateTimeReceiver!= null ){
			unregisterReceiver(mDateTimeReceiver);
			// Clearing the field lets a later register call create a fresh receiver, and repeated
			// unregister calls do nothing.
			mDateTimeReceiver = null ;
			Log.e(  "TitleActivity" , "unregisterDateTimeReceiver.....2");
		}
		Log.e(  "TitleActivity" , "unregisterDateTimeReceiver.....3");
	}

}
