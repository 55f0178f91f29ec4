/*
 * Sets up the settings screen: lazyInit sets the top bar title and the recommendation toggle, and
 * viewClick sends taps on four views to feedback, the two privacy pages or the toggle.
 * SettingFragment_ViewBinding fills topBar and qib_user_notice and attaches viewClick. Binding
 * must have run before lazyInit, which uses both fields without a null check.
 */
package com.dalravik.bcut.down.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.dalravik.bcut.down.R;
import com.dalravik.bcut.down.activity.FeedbackActivity;
import com.dalravik.bcut.down.activity.PrivacyActivity;
import com.dalravik.bcut.down.base.BaseFragment;
import com.dalravik.bcut.down.base.RecommendSwitch;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

public class SettingFragment extends BaseFragment {
    @BindView(R.id.topbar)
    QMUITopBarLayout topBar;

    @BindView(R.id.qib_user_notice)
    ImageView qib_user_notice;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting_ui;
    }

    @Override
    protected void lazyInit() {
        this.topBar.setTitle("个人中心");
        // The icon reflects RecommendSwitch's current state. The toggle is shown only when the
        // channel string resource is exactly "vivo"; any other value sets GONE, so the toggle also
        // takes no layout space.
        qib_user_notice.setImageResource(RecommendSwitch.isEnabled()?R.mipmap.icon_set_notice_open:R.mipmap.icon_set_notice_close);
        qib_user_notice.setVisibility("vivo".equals(getString(R.string.channel))?View.VISIBLE:View.GONE);
    }

    @OnClick({R.id.feedback, R.id.policy, R.id.layoutPrivacy, R.id.qib_user_notice})
    public void viewClick(View v){
        switch (v.getId()){
            case R.id.feedback:
                Intent feedback=new Intent(getActivity(), FeedbackActivity.class);
                startActivity(feedback);
                break;
            case R.id.layoutPrivacy:
                // The same PrivacyActivity starter is called with 0 for layoutPrivacy and with 1
                // for policy.
                PrivacyActivity.start(getContext(), 0);
                break;
            case R.id.policy:
                PrivacyActivity.start(getContext(), 1);
                break;
            case R.id.qib_user_notice:
                // Flips the switch; the icon and toast both show the state being switched to.
                if(RecommendSwitch.isEnabled()){
                    qib_user_notice.setImageResource(R.mipmap.icon_set_notice_close);
                    RecommendSwitch.setEnabled(false);
                    Toast.makeText(getActivity(),"个性化推荐已关闭",Toast.LENGTH_SHORT).show();
                }else {
                    qib_user_notice.setImageResource(R.mipmap.icon_set_notice_open);
                    RecommendSwitch.setEnabled(true);
                    Toast.makeText(getActivity(),"个性化推荐已开启",Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
