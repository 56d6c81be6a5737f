/*
 * Gives device screens a title frame from title_device_layout, with subclass layouts inflated into
 * its body. The frame has a title, a back view that can be shown, and a shared back() exit.
 */
package com.ralsadex.export.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralsadex.export.R;

/**
 * Unlike the other title frames, it has no background setter and no String title overload.
 */
public class TitleDeviceActivity extends BaseActivity {
	
	/**
	 * 基础布局
	 */
	private FrameLayout mLayoutBody;
	/**
	 * 标题
	 */
	private TextView mTvTitle;
	/**
	 * 返回按钮
	 */
	private TextView mTvBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.title_device_layout);
		findView();
		init();
		setListener();
		initView();
	}
	
	@Override
	public void setContentView(int layoutResID){
		// Inflates into layout_body, so it works only after onCreate has run findView.
		getLayoutInflater().inflate(layoutResID,mLayoutBody,true);
	}
	
	@Override
	public void setTitle(int titleId) {
		mTvTitle.setText(titleId);
	}
	
	/**
	 * 找到布局
	 */
	private void findView(){
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mLayoutBody = (FrameLayout) findViewById(R.id.layout_body);
		mTvBack = (TextView) findViewById(R.id.tv_back);
	}
	
	/**
	 * 初始化数据
	 */
	private void init() {
	}
	
	//绑定点击事件
	private void setListener() {
		//后退
		mTvBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				back();
			}
		});
	}
	
	public void setBackVisible() {
		mTvBack.setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
	}
	
	@Override
	public void onBackPressed() {
		// The system Back key and the back view both call back().
		back();
	}
}
