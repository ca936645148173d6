/*
 * Shows a two-button test screen and opens WXEntryActivity when either button is tapped; both
 * branches build the same intent with no extras, so the buttons currently behave identically.
 */
package com.welvoza.yatikuApp.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welvoza.yatikuApp.R;
import com.welvoza.yatikuApp.wxapi.WXEntryActivity;

public class TestShare extends Activity {

    @BindView(R.id.pyq)
    Button pyq;
    @BindView(R.id.lt)
    Button lt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.test);
        // Must run after setContentView, because ButterKnife finds the pyq and lt buttons in the
        // layout that call inflates.
        ButterKnife.bind(this);
    }

    /**
     * One handler receives clicks from both ids and branches on the clicked view's id.
     */
    @OnClick({R.id.lt, R.id.pyq})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.lt:
                Intent intent = new Intent(this, WXEntryActivity.class);
                startActivity(intent);
                break;
            case R.id.pyq:
                Intent intent2 = new Intent(this, WXEntryActivity.class);
                startActivity(intent2);
                break;
        }
    }
}
