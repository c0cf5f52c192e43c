/*
 * Backs the history account dropdown. Each row shows the username or phone number according to
 * mode, and is coloured blue when it equals the text last passed to setSelectedAccount. Taps on a
 * row or its delete icon go to the listener with the row's position and account. The list is used
 * as given, so after the owner edits it, notifyDataSetChanged or setSelectedAccount redraws the
 * rows.
 */
package com.melvilia.gamesdk.pro.login;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvilia.gamesdk.pro.model.AccountInfo;
import com.melvilia.gamesdk.pro.util.ResourceIds;

import java.util.List;

/**
 * 历史账号下拉列表。mode 0 显示用户名（账号登录），mode 1 显示手机号（手机登录）。
 */
public class AccountAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Kept by reference; getCount reads its size directly, so edits by the owner show after a
     * redraw.
     */
    private List<AccountInfo> accounts;
    private int mode;
    /**
     * Stays null until setSelectedAccount is called, so at first no row is highlighted.
     */
    private String selectedAccount;
    private OnAccountItemListener listener;

    public AccountAdapter(Activity activity, List<AccountInfo> accounts, int mode) {
        this.activity = activity;
        this.accounts = accounts;
        this.mode = mode;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public AccountInfo getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(ResourceIds.getLayoutId(activity, "dy_account_item"), parent, false);
        }
        TextView accountTv = view.findViewById(ResourceIds.getViewId(activity, "account_tv"));
        ImageView deleteIv = view.findViewById(ResourceIds.getViewId(activity, "delete_iv"));
        final AccountInfo accountInfo = accounts.get(position);
        String account = getAccount(accountInfo);
        accountTv.setText(account);
        // The row matching the typed text is shown in the theme colour.
        String colorName = account != null && account.equals(selectedAccount) ? "dy_theme_blue" : "dy_theme_grey_dark";
        accountTv.setTextColor(activity.getResources().getColor(ResourceIds.getColorId(activity, colorName)));
        // Listeners are rebuilt on every call, so a recycled row reports its current position and
        // account; with no listener set, taps do nothing.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemSelected(position, accountInfo);
                }
            }
        });
        deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemDelete(position, accountInfo);
                }
            }
        });
        return view;
    }

    private String getAccount(AccountInfo accountInfo) {
        // Any mode other than 1 falls back to the username, not only 0.
        return mode == 1 ? accountInfo.getPhoneNum() : accountInfo.getUsername();
    }

    public void setOnAccountItemListener(OnAccountItemListener listener) {
        this.listener = listener;
    }

    /**
     * 标记与输入框内容相同的账号
     */
    public void setSelectedAccount(String account) {
        this.selectedAccount = account;
        // Redraws at once so the highlight follows the input.
        notifyDataSetChanged();
    }

    public interface OnAccountItemListener {
        void onItemSelected(int position, AccountInfo accountInfo);

        void onItemDelete(int position, AccountInfo accountInfo);
    }
}
