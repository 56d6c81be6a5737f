/*
 * Gives control-panel screens a title frame built from title_control_layout. Subclass layouts are
 * inflated into the body frame by the overridden setContentView. The frame also offers title,
 * background and back-button setters. Both back paths call back().
 */
package com.ralsadex.export.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralsadex.export.R;

/**
 * 
 * 功能： 提供设备控制盘界面显示抽象接口。
 */
public class TitleControlActivity extends BaseActivity {
	
	/**
	 * 基础布局
	 */
	private FrameLayout mLayoutBody, mLayoutRoot;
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
		// Calls super directly to install the frame; later setContentView calls go to layout_body.
		super.setContentView(R.layout.title_control_layout);
		findView();
		// init and initView are empty hooks, run after findView and around setListener.
		init();
		setListener();
		initView();
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// Valid only after onCreate has assigned mLayoutBody.
		getLayoutInflater().inflate(layoutResID, mLayoutBody, true);
	}
	
	/*
	 * 通过资源id 设置 titleControl 的标题
	 */
	@Override
	public void setTitle(int titleId) {
		mTvTitle.setText(titleId);
	}
	
	/**
	 * 通过 标题
	 * @param title
	 */
	public void setTitle(String title) {
		mTvTitle.setText(title);
	}
	
	public void setBackground(int bgResId){
		mLayoutRoot.setBackgroundResource(bgResId);
	}
	
	/**
	 * 找到布局
	 */
	private void findView(){
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mLayoutBody = (FrameLayout) findViewById(R.id.layout_body);
		mLayoutRoot = (FrameLayout) findViewById(R.id.layout_root);
		mTvBack = (TextView) findViewById(R.id.tv_back);
	}
	
	/**
	 * 初始化数据
	 */
	private void init() {

	}
	
	/**
	 * 绑定点击事件
	 */
	private void setListener() {
		//后退
		mTvBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				back();
			}
		});
	}
	
	/**
	 * 设置 返回键为可见*/
	public void setBackVisible() {
		mTvBack.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 初始化界面
	 */
	private void initView() {
	}
	
	/*
	 * 响应点击返回键，执行返回操作
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// The system Back key follows the same path as the on-screen back view.
		back();
	}
}
