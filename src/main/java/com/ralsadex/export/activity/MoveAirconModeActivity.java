/*
 * Lets the user pick an operating mode for the air conditioner held in
 * BaseApplication.mControlInfo, shown as five tiles of which at most one is marked selected.
 * onCreate binds the tiles, hides the auto and heat tiles when the stored info disables them,
 * wires one click handler per tile and marks the tile matching the stored mode. Clicking the tile
 * of the current mode only calls back(). Any other tile is marked at once, an info object with
 * that mode and cleared feature fields goes through TCLControlTask.controlMoveAircon, and the
 * shared info is replaced only on success, after which the screen goes back. On failure a toast
 * shows the error and the marks are rebuilt from the unchanged shared info.
 */
package com.ralsadex.export.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.norvidor.parse.tclmoveac.TCLMoveAirconInfo;
import com.ralsadex.export.BaseApplication;
import com.ralsadex.export.R;
import com.ralsadex.export.common.CommonUnit;
import com.ralsadex.export.common.TCLDataParse;
import com.ralsadex.export.net.ErrCodeParseUnit;
import com.ralsadex.export.net.TCLControlTask;

public class MoveAirconModeActivity extends TitleActivity {
    
    private FrameLayout mLayoutHeat;
    private FrameLayout mLayoutCool;
    private FrameLayout mLayoutFan;
    private FrameLayout mLayoutDry;
    private FrameLayout mLayoutAuto;
    /**
     * Set once in init from BaseApplication.mControlDevice and passed unchanged to every control
     * request; nothing else here reads it.
     */
    private Object      mDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.split_aircon_mode_layout);
        // findView must run before init and setListener, which dereference the tile fields;
        // initView runs last so the first marks follow the stored mode.
        findView();
        init();
        setListener();
        initView();
    }
    
    private void findView(){
        mLayoutHeat = (FrameLayout) findViewById(R.id.layout_heat);
        mLayoutCool = (FrameLayout) findViewById(R.id.layout_cool);
        mLayoutFan  = (FrameLayout) findViewById(R.id.layout_fan);
        mLayoutDry  = (FrameLayout) findViewById(R.id.layout_dry);
        mLayoutAuto = (FrameLayout) findViewById(R.id.layout_auto);
    }
    
    private void init(){
        setBackground(R.drawable.bg_move_aircon);
        setBackVisible();
        setTitle(R.string.mode);
        // A one-time snapshot: if BaseApplication.mControlDevice is reassigned later, this screen
        // keeps sending to the earlier value.
        mDevice = BaseApplication.mControlDevice;
        // Every tile gets the same background, so the tiles differ only in the selected state set
        // by the handlers and by initView.
        mLayoutHeat.setBackgroundResource(R.drawable.shape_move_aircon_item_selector);
        mLayoutCool.setBackgroundResource(R.drawable.shape_move_aircon_item_selector);
        mLayoutFan .setBackgroundResource(R.drawable.shape_move_aircon_item_selector);
        mLayoutDry .setBackgroundResource(R.drawable.shape_move_aircon_item_selector);
        mLayoutAuto.setBackgroundResource(R.drawable.shape_move_aircon_item_selector);
        // Expects mControlInfo to hold a TCLMoveAirconInfo, or the cast throws. A flag of 0 hides
        // its tile and any other value leaves it shown; fan, cool and dry are always shown.
        if(((TCLMoveAirconInfo)(BaseApplication.mControlInfo)).modeAutoEnable ==0){
            mLayoutAuto.setVisibility(View.GONE);
        }
        if(((TCLMoveAirconInfo)(BaseApplication.mControlInfo)).modeHeatEnable ==0){
            mLayoutHeat.setVisibility(View.GONE);
        }
    }
    
    /**
     * All five handlers follow the same pattern and differ only in the mode code they send and in
     * which fields they reset before commonOpt.
     */
    private void setListener(){
        mLayoutHeat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Edits go to the object returned by cloneTCLMoveAirconInfo;
                // BaseApplication.mControlInfo itself is reassigned only in succCallback.
                final TCLMoveAirconInfo info = TCLDataParse.cloneTCLMoveAirconInfo((TCLMoveAirconInfo)(BaseApplication.mControlInfo));
                // 1 is the mode code this tile sends, so if it is already active no request goes
                // out and the screen just closes.
                if(info.mode == 1){
                    back();
                } else {
                    // The tile is marked before the request answers; failedCallback undoes this
                    // through initView.
                    mLayoutHeat.setSelected(true);
                    mLayoutCool.setSelected(false);
                    mLayoutFan.setSelected(false);
                    mLayoutDry.setSelected(false);
                    mLayoutAuto.setSelected(false);
                    // Heat sends mode 1 with wind 0, electricalHeating 1, temp 10 and both
                    // celsiusHalf and fahrenheit 0.
                    info.mode = 1;
                    info.wind = 0;
                    info.electricalHeating = 1;
                    info.temp = 10;
                    info.celsiusHalf = 0;
                    info.fahrenheit = 0;
                    commonOpt(info);
                    TCLControlTask.controlMoveAircon(MoveAirconModeActivity.this,mDevice,info,new TCLControlTask.TCLControlCallBack() {
                        
                        @Override
                        public void succCallback(Object info) {
                            // The callback parameter shadows the local info, so what is stored is
                            // the object the callback supplies, not the one that was sent.
                            BaseApplication.mControlInfo = info;
                            back();
                        }
                        
                        @Override
                        public void failedCallback(int errCode) {
                            // ErrCodeParseUnit.parser turns the code into the toast text; initView
                            // then restores the marks from mControlInfo, which the failed request
                            // left as it was.
                            CommonUnit.toastShow(MoveAirconModeActivity.this, ErrCodeParseUnit.parser(MoveAirconModeActivity.this, errCode));
                            initView();
                        }
                    });
                }
            }
        });
        
        mLayoutCool.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                final TCLMoveAirconInfo info = TCLDataParse.cloneTCLMoveAirconInfo((TCLMoveAirconInfo)(BaseApplication.mControlInfo));
                // Mode 3 belongs to the cool tile; a repeat click only closes the screen.
                if(info.mode == 3){
                    back();
                } else {
                    mLayoutHeat.setSelected(false);
                    mLayoutCool.setSelected(true);
                    mLayoutFan.setSelected(false);
                    mLayoutDry.setSelected(false);
                    mLayoutAuto.setSelected(false);
                    // Unlike heat, cool turns electricalHeating off and sends temp 6, still with
                    // celsiusHalf and fahrenheit at 0.
                    info.mode = 3;
                    info.wind = 0;
                    info.temp = 6;
                    info.celsiusHalf = 0;
                    info.fahrenheit = 0;
                    info.electricalHeating = 0;
                    commonOpt(info);
                    TCLControlTask.controlMoveAircon(MoveAirconModeActivity.this,mDevice,info,new TCLControlTask.TCLControlCallBack() {
                        
                        @Override
                        public void succCallback(Object info) {
                            BaseApplication.mControlInfo = info;
                            back();
                        }
                        
                        @Override
                        public void failedCallback(int errCode) {
                            // Same failure handling as the heat tile: toast the parsed error, then
                            // re-mark from the stored mode.
                            CommonUnit.toastShow(MoveAirconModeActivity.this, ErrCodeParseUnit.parser(MoveAirconModeActivity.this, errCode));
                            initView();
                        }
                    });
                }
            }
        });
        
        mLayoutFan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                final TCLMoveAirconInfo info = TCLDataParse.cloneTCLMoveAirconInfo((TCLMoveAirconInfo)(BaseApplication.mControlInfo));
                // Mode 7 belongs to the fan tile.
                if(info.mode == 7){
                    back();
                } else {
                    mLayoutHeat.setSelected(false);
                    mLayoutCool.setSelected(false);
                    mLayoutFan.setSelected(true);
                    mLayoutDry.setSelected(false);
                    mLayoutAuto.setSelected(false);
                    // Fan changes only mode, electricalHeating (to 0) and wind (to 5); temp,
                    // celsiusHalf and fahrenheit carry over from the current info.
                    info.mode = 7;
                    info.electricalHeating = 0;
                    info.wind = 5;
                    commonOpt(info);
                    TCLControlTask.controlMoveAircon(MoveAirconModeActivity.this,mDevice,info,new TCLControlTask.TCLControlCallBack() {
                        
                        @Override
                        public void succCallback(Object info) {
                            BaseApplication.mControlInfo = info;
                            back();
                        }
                        
                        @Override
                        public void failedCallback(int errCode) {
                            CommonUnit.toastShow(MoveAirconModeActivity.this, ErrCodeParseUnit.parser(MoveAirconModeActivity.this, errCode));
                            initView();
                        }
                    });
                }
            }
        });
        
        mLayoutDry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                final TCLMoveAirconInfo info = TCLDataParse.cloneTCLMoveAirconInfo((TCLMoveAirconInfo)(BaseApplication.mControlInfo));
                // Mode 2 belongs to the dry tile.
                if(info.mode == 2){
                    back();
                } else {
                    mLayoutHeat.setSelected(false);
                    mLayoutCool.setSelected(false);
                    mLayoutFan.setSelected(false);
                    mLayoutDry.setSelected(true);
                    mLayoutAuto.setSelected(false);
                    // Dry sets wind and electricalHeating to 0 and keeps the temperature fields of
                    // the current info.
                    info.mode = 2;
                    info.wind = 0;
                    info.electricalHeating = 0;
                    commonOpt(info);
                    TCLControlTask.controlMoveAircon(MoveAirconModeActivity.this,mDevice,info,new TCLControlTask.TCLControlCallBack() {
                        
                        @Override
                        public void succCallback(Object info) {
                            BaseApplication.mControlInfo = info;
                            back();
                        }
                        
                        @Override
                        public void failedCallback(int errCode) {
                            CommonUnit.toastShow(MoveAirconModeActivity.this, ErrCodeParseUnit.parser(MoveAirconModeActivity.this, errCode));
                            initView();
                        }
                    });
                }
            }
        });
        
        mLayoutAuto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                final TCLMoveAirconInfo info = TCLDataParse.cloneTCLMoveAirconInfo((TCLMoveAirconInfo)(BaseApplication.mControlInfo));
                // Mode 8 belongs to the auto tile, which init hides when modeAutoEnable is 0.
                if(info.mode == 8){
                    back();
                } else {
                    mLayoutHeat.setSelected(false);
                    mLayoutCool.setSelected(false);
                    mLayoutFan.setSelected(false);
                    mLayoutDry.setSelected(false);
                    mLayoutAuto.setSelected(true);
                    // Auto changes only mode and powerful before commonOpt, so wind, temp and
                    // electricalHeating carry over from the current info.
                    info.mode = 8;
                    info.powerful = 0;
                    commonOpt(info);
                    TCLControlTask.controlMoveAircon(MoveAirconModeActivity.this,mDevice,info,new TCLControlTask.TCLControlCallBack() {
                        
                        @Override
                        public void succCallback(Object info) {
                            BaseApplication.mControlInfo = info;
                            back();
                        }
                        
                        @Override
                        public void failedCallback(int errCode) {
                            CommonUnit.toastShow(MoveAirconModeActivity.this, ErrCodeParseUnit.parser(MoveAirconModeActivity.this, errCode));
                            initView();
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Marks the tile whose code equals the stored mode: 1 heat, 2 dry, 3 cool, 7 fan, 8 auto. Any
     * other value falls to default and leaves every mark as it was.
     */
    private void initView(){
        // Read straight from the shared field, so after a failed request this shows the last state
        // that succeeded.
        TCLMoveAirconInfo info = (TCLMoveAirconInfo)BaseApplication.mControlInfo;
        switch(info.mode){
        // A hidden tile still gets marked here if the stored mode points to it.
        case 1:
            mLayoutHeat.setSelected(true);
            mLayoutCool.setSelected(false);
            mLayoutFan.setSelected(false);
            mLayoutDry.setSelected(false);
            mLayoutAuto.setSelected(false);
            break;
        case 2:
            mLayoutHeat.setSelected(false);
            mLayoutCool.setSelected(false);
            mLayoutFan.setSelected(false);
            mLayoutDry.setSelected(true);
            mLayoutAuto.setSelected(false);
            break;
        case 3:
            mLayoutHeat.setSelected(false);
            mLayoutCool.setSelected(true);
            mLayoutFan.setSelected(false);
            mLayoutDry.setSelected(false);
            mLayoutAuto.setSelected(false);
            break;
        case 7:
            mLayoutHeat.setSelected(false);
            mLayoutCool.setSelected(false);
            mLayoutFan.setSelected(true);
            mLayoutDry.setSelected(false);
            mLayoutAuto.setSelected(false);
            break;
        case 8:
            mLayoutHeat.setSelected(false);
            mLayoutCool.setSelected(false);
            mLayoutFan.setSelected(false);
            mLayoutDry.setSelected(false);
            mLayoutAuto.setSelected(true);
            break;
            default:
                break;
        }
    }
    
    /**
     * Applied by every mode change after its mode-specific fields: clears the listed feature
     * fields to 0, sets normalTimerSwitchFlag to 1 and zeroes both timer values.
     */
    private void commonOpt(TCLMoveAirconInfo info){
        info.powerful = 0;
        info.mouldProof = 0;
        info.fun3D = 0;
        info.humanSensetivefun = 0;
        info.sleepMode = 0;
        info.updownPan = 0;
        info.leftRightPan = 0;
        info.econemy = 0;
        info.health = 0;
        info.normalTimerSwitchFlag = 1;
        info.normalTimerOn = 0;
        info.normalTimerOff = 0;
    }
}
