/*
 * Gson target for a stock query reply: stat maps to status, and data maps to a list of per-SKU
 * stock details.
 */
package cn.dradeno.like3phone.inventory.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StockResponse {
    @SerializedName("stat")
    private int status;

    /**
     * Null when the reply has no data key, because Gson leaves absent fields at their defaults.
     */
    @SerializedName("data")
    private List<StockDetail> details;

    public int getStatus() {
        return status;
    }

    public List<StockDetail> getDetails() {
        return details;
    }

    /**
     * The JSON keys are snake_case and match the column names used for the same figures in
     * sku_change_detail. Each double stays 0.0 when its key is absent.
     */
    public static class StockDetail {
        @SerializedName("sku_id")
        private String skuId;

        @SerializedName("busi_stock")
        private double busiStock;

        @SerializedName("loss_stock")
        private double lossStock;

        @SerializedName("change_stock")
        private double changeStock;

        @SerializedName("sales_stock")
        private double salesStock;

        public String getSkuId() {
            return skuId;
        }

        public double getBusiStock() {
            return busiStock;
        }

        public double getLossStock() {
            return lossStock;
        }

        public double getChangeStock() {
            return changeStock;
        }

        public double getSalesStock() {
            return salesStock;
        }
    }
}
