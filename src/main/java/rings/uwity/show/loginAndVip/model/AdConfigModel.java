/*
 * Holds the backend's ad settings answer as private fields that callers can only read through the
 * getters, since the class has no setters. An unset field keeps its Java default: 0 for the int
 * codes and switches, null for the id and channel strings. The getters return the stored value
 * unchanged and do no checks.
 */
package rings.uwity.show.loginAndVip.model;

/**
 * The backend's answer to api/queryAdIdByPackage: the ad ids, the per-channel review versions and
 * the ad switches, under the names the backend gives them.
 */
public class AdConfigModel {
    /**
     * The status code of the answer, kept apart from the ad settings that follow.
     */
    private int code;
    private String msg;
    private int status;
    private String adAppId;
    private String splashCodeId;
    private String videoCodeId;
    private String dialogCodeId;
    private String bannerCodeId;
    private int closeAd;
    /**
     * From three to baidu, one string field for each channel name, under the exact key the backend
     * uses.
     */
    private String three;
    private String huawei;
    private String tencent;
    private String xiaomi;
    private String oppo;
    private String vivo;
    private String honor;
    private String baidu;
    /**
     * These switches are ints rather than booleans, so callers compare them with numbers, and a
     * missing switch reads as 0.
     */
    private int isShowSplashAd;
    private int vacationNormal;
    private int adGeneralMode;
    private String umengId;

    public int getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }

    public String getAdAppId() {
        return adAppId;
    }

    public String getSplashCodeId() {
        return splashCodeId;
    }

    public String getVideoCodeId() {
        return videoCodeId;
    }

    public String getDialogCodeId() {
        return dialogCodeId;
    }

    public String getBannerCodeId() {
        return bannerCodeId;
    }

    public int getCloseAd() {
        return closeAd;
    }

    public String getThree() {
        return three;
    }

    public String getHuawei() {
        return huawei;
    }

    public String getTencent() {
        return tencent;
    }

    public String getXiaomi() {
        return xiaomi;
    }

    public String getOppo() {
        return oppo;
    }

    public String getVivo() {
        return vivo;
    }

    public String getHonor() {
        return honor;
    }

    public String getBaidu() {
        return baidu;
    }

    public int getIsShowSplashAd() {
        return isShowSplashAd;
    }

    public int getVacationNormal() {
        return vacationNormal;
    }

    public int getAdGeneralMode() {
        return adGeneralMode;
    }

    public String getUmengId() {
        return umengId;
    }

    /**
     * Shows only code, status and closeAd; the ad ids and channel values are left out of the text.
     */
    @Override
    public String toString() {
        return "AdConfigModel(code=" + code + ", status=" + status + ", closeAd=" + closeAd + ")";
    }
}
