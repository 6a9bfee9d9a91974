package org.sellelin;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collections;

import org.axmol.lib.AxmolEngine;

public class WalletHelper {
    private static native void nativeWalletReady();
    private static native void nativeSKUDetails(String pid, String priceString);
    private static native void nativeQuerySKUFinish();
    private static native void nativeQueryPurchaseFinish();
    private static native  void nativeWalletError(int code, int subCode, String message);
    private static native  void nativeWalletPurchasePending(String originalJson, String signature);
    private static native  void nativeWalletPurchaseCanceled();
    private static native  void nativeWalletPurchaseSuccessed(String originalJson, String signature);
    private static native void nativeWalletAcknowledgeManual(int code, String originalJson, String signature);
    private static native void nativeWalletAcknowledgeSuccessed(String originalJson, String signature);

    static void notifyReady(){
        nativeWalletReady();
    }

    static void notifySkuDetails(String pid, String priceString){
        nativeSKUDetails(pid, priceString);
    }

    static void notifyQuerySkuFinish(){
        nativeQuerySKUFinish();
    }
    static void notifyQueryPurchaseFinish(){
        nativeQueryPurchaseFinish();
    }

    static void notifyError(int code, int subCode, String message){
        nativeWalletError(code, subCode, message);
    }

    static void notifyPurchasePending(String originalJson, String signature){
        nativeWalletPurchasePending(originalJson, signature);
    }

    static void notifyPurchaseCanceled(){
        nativeWalletPurchaseCanceled();
    }

    static void notifyPurchaseSuccessed(String originalJson, String signature){
        nativeWalletPurchaseSuccessed(originalJson, signature);
    }

    static void notifyAcknowledgeManual(int code, String originalJson, String signature){
        nativeWalletAcknowledgeManual(code, originalJson, signature);
    }

    static void notifyAcknowledgeSuccessed(String originalJson, String signature){
        nativeWalletAcknowledgeSuccessed(originalJson, signature);
    }


    // ============================= public static methods



    public static void init(){
        GoogleWallet.init(AxmolEngine.getActivity(), new GoogleWallet.WalletCallback() {
            @Override
            public void onReady() {
                notifyReady();
            }

            @Override
            public void onSKUDetail(ArrayList productDetails) {
                for (Object detail : productDetails) {
                    final ProductDetails skuDetails = (ProductDetails)detail;
                    ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = skuDetails.getOneTimePurchaseOfferDetails();
                    if(oneTimePurchaseOfferDetails != null) {
                        notifySkuDetails(skuDetails.getProductId(), oneTimePurchaseOfferDetails.getFormattedPrice());
                    }
                }
                notifyQuerySkuFinish();
            }

            @Override
            public void onQueryPurchaseFinish() {
                notifyQueryPurchaseFinish();
            }

            @Override
            public void onError(int code, int subCode, String message) {
                notifyError(code, subCode, message);
            }

            @Override
            public void onPurchasePending(Purchase purchase, String pid, String cpDefine) {
                notifyPurchasePending(purchase.getOriginalJson(), purchase.getSignature());
            }

            @Override
            public void onPurchaseCanceled() {
                notifyPurchaseCanceled();
            }

            @Override
            public void onPurchaseSuccessed(Purchase purchase, String pid, String cpDefine) {
                notifyPurchaseSuccessed(purchase.getOriginalJson(), purchase.getSignature());
            }

            @Override
            public void onAcknowledgeManual(int code, Purchase purchase, String pid, String cpDefine) {
                notifyAcknowledgeManual(code, purchase.getOriginalJson(), purchase.getSignature());
            }

            @Override
            public void onAcknowledgeSuccessed(Purchase purchase, String pid, String cpDefine) {
                notifyAcknowledgeSuccessed(purchase.getOriginalJson(), purchase.getSignature());
            }
        });
    }

    public static void queryPurchases(){
        GoogleWallet.queryPurchases();
    }

    public static void querySKU(String productStrings){
        if(productStrings.isEmpty()){
            return;
        }
        final String[] productIds = productStrings.split("\u0001");
        final ArrayList<String> skus = new ArrayList<>();
       Collections.addAll(skus, productIds);
       GoogleWallet.querySKU(skus);
    }

    public static void purchaseSKU(String data, String cpDefine, String productId){
        GoogleWallet.purchaseSKU(AxmolEngine.getActivity(), data, cpDefine, productId);
    }


    public static void release(){
        GoogleWallet.release();
    }

    public static void acknowledgeManual(boolean onlyVerify, String orderId, String cpDefine) {
        GoogleWallet.acknowledgeManual(onlyVerify, orderId, cpDefine);
    }
}
