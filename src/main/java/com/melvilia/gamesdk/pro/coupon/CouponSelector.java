/*
 * Shows a dialog listing the coupons the server allows for this order and lets the user tick any
 * of them. onCreate wires the views, shows the starting total and requests the list. A successful
 * response refills coupons and redraws the adapter. The adapter rows and the total both read the
 * shared selectedIds list, which row taps toggle in place. Confirm closes the dialog and hands the
 * callback the ticked ids and their summed discount, counting only coupons present in the loaded
 * list.
 */
package com.melvilia.gamesdk.pro.coupon;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvilia.gamesdk.component.base.BaseDialog;
import com.melvilia.gamesdk.pro.http.ErrorParser;
import com.melvilia.gamesdk.pro.http.HttpCallback;
import com.melvilia.gamesdk.pro.order.OrderInfo;
import com.melvilia.gamesdk.pro.request.PayRequest;
import com.melvilia.gamesdk.pro.util.DialogUtil;
import com.melvilia.gamesdk.pro.util.LoadingDialog;
import com.melvilia.gamesdk.pro.util.ResourceIds;
import com.melvilia.gamesdk.pro.util.ResponseParser;
import com.melvilia.gamesdk.pro.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 代金券选择弹窗：列出本单可用的代金券，勾选后把 id 和总优惠交给回调。
 */
public class CouponSelector extends BaseDialog {

    /**
     * Supplies the amount and the chosen VIP tier for the coupon list request.
     */
    private OrderInfo order;
    /**
     * Working selection; it may hold ids of coupons that are absent from the loaded list, which
     * getSelectedIds and getDiscount then ignore.
     */
    private List<String> selectedIds;
    private CouponSelectCallback callback;
    /**
     * Filled only by a successful list response. It is empty before that and after a failed
     * request, so confirming then gives no ids and a zero total.
     */
    private List<CouponItem> coupons = new ArrayList<>();
    private CouponAdapter adapter;
    private TextView discountTv;

    public CouponSelector(Activity activity, OrderInfo order, List<String> selectedIds, CouponSelectCallback callback) {
        super(activity);
        this.order = order;
        // A copy, so closing without confirming leaves the caller's selection untouched.
        this.selectedIds = new ArrayList<>(selectedIds);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(findLayoutId("dy_coupon_select_layout"));
        ImageView closeIv = findId("close_iv");
        ListView listView = findId("list_view");
        discountTv = findId("discount_tv");
        TextView confirmTv = findId("confirm_tv");
        adapter = new CouponAdapter();
        listView.setAdapter(adapter);
        // The close icon only dismisses, so the callback is reached only through the confirm
        // button.
        closeIv.setOnClickListener(v -> dismiss());
        confirmTv.setOnClickListener(v -> {
            dismiss();
            callback.onSelected(getSelectedIds(), getDiscount());
        });
        // Before the list arrives, coupons is empty, so this shows -0.00元 even when ids were
        // passed in.
        showDiscount();
        loadCoupons();
    }

    private void loadCoupons() {
        // The loading dialog is dismissed in both the success and the error branch.
        LoadingDialog.show(getActivity());
        // The chosen VIP tier ("" for none) is set on the order by the pay dialog before opening.
        new PayRequest().listCoupons(order.getAmount(), order.getMemberVipKey(), new HttpCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LoadingDialog.dismiss();
                if (ResponseParser.isSuccess(result)) {
                    JSONArray array = ResponseParser.getData(result).optJSONArray("coupons");
                    // Cleared before refilling, so the list reflects only the latest response.
                    coupons.clear();
                    // A missing coupons array leaves the list empty instead of failing.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        coupons.add(new CouponItem(item.optString("id"), item.optString("name"), item.optDouble("discount")));
                    }
                    adapter.notifyDataSetChanged();
                    // Recomputed because the total depends on which preselected ids appear in the
                    // new list. For example, with A and B preselected and only A listed at 5.00,
                    // this shows -5.00元.
                    showDiscount();
                } else {
                    ToastUtil.showShortToast(ResponseParser.getErrorMessage(result));
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                LoadingDialog.dismiss();
                ToastUtil.showShortToast(ErrorParser.getErrorMessage(throwable));
            }
        });
    }

    /**
     * Only coupons in the loaded list count, so the ids and the total always match.
     */
    private List<String> getSelectedIds() {
        // Walks coupons rather than selectedIds, so the ids come back in list order.
        List<String> ids = new ArrayList<>();
        for (CouponItem coupon : coupons) {
            if (selectedIds.contains(coupon.getId())) {
                ids.add(coupon.getId());
            }
        }
        return ids;
    }

    /**
     * 已选代金券的总优惠（元）
     */
    private double getDiscount() {
        // Example: coupons worth 5.00 and 3.50, both ticked, give 8.5; ticked ids that are not in
        // the list add nothing.
        double discount = 0;
        for (CouponItem coupon : coupons) {
            if (selectedIds.contains(coupon.getId())) {
                discount += coupon.getDiscount();
            }
        }
        return discount;
    }

    private void showDiscount() {
        discountTv.setText(String.format("-%.2f元", getDiscount()));
    }

    /**
     * Reads coupons and selectedIds from the enclosing dialog, so it keeps no state of its own.
     */
    private class CouponAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return coupons.size();
        }

        @Override
        public CouponItem getItem(int position) {
            return coupons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates only when no recycled row is passed in. Texts, icon and click listener are
            // set again on every call, so a reused row never keeps another coupon's state.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(findLayoutId("dy_coupon_item"), parent, false);
            }
            TextView nameTv = view.findViewById(ResourceIds.getViewId(getContext(), "coupon_name_tv"));
            TextView amountTv = view.findViewById(ResourceIds.getViewId(getContext(), "coupon_amount_tv"));
            ImageView checkIv = view.findViewById(ResourceIds.getViewId(getContext(), "coupon_ck_iv"));
            final CouponItem coupon = coupons.get(position);
            nameTv.setText(coupon.getName());
            amountTv.setText(String.format("%.2f元", coupon.getDiscount()));
            boolean checked = selectedIds.contains(coupon.getId());
            checkIv.setImageResource(findDrawableId(checked ? "dy_sdk_pay_check_sel" : "dy_sdk_pay_check_nor"));
            // A tap toggles the coupon; the total is shown again after every change.
            view.setOnClickListener(v -> {
                if (selectedIds.contains(coupon.getId())) {
                    selectedIds.remove(coupon.getId());
                } else {
                    selectedIds.add(coupon.getId());
                }
                // Redraws every row so the check icons match the changed selection.
                notifyDataSetChanged();
                showDiscount();
            });
            return view;
        }
    }

    /**
     * Static entry point: builds the dialog for this order and selection and shows it through
     * DialogUtil on the given activity.
     */
    public static void show(Activity activity, OrderInfo order, List<String> selectedIds, CouponSelectCallback callback) {
        DialogUtil.showDialog(activity, new CouponSelector(activity, order, selectedIds, callback));
    }
}
