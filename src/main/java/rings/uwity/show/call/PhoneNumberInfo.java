package rings.uwity.show.call;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

import java.util.Locale;

/**
 * The province and city of a phone number, from libphonenumber's offline geocoder, which names the
 * place of a Chinese number as e.g. "江苏省常州市" (a city under direct rule: "北京市").
 */
public final class PhoneNumberInfo {
    private static String getPlace(String number) {
        try {
            return PhoneNumberOfflineGeocoder.getInstance().getDescriptionForNumber(
                    PhoneNumberUtil.getInstance().parse(number, "CN"), Locale.CHINA);
        } catch (NumberParseException e) {
            return "";
        }
    }

    /** Where the province ends: after 省 or 自治区; a city under direct rule is its own province. */
    private static int getProvinceEnd(String place) {
        int i = place.indexOf("自治区");
        if (i >= 0) {
            return i + 3;
        }
        i = place.indexOf('省');
        return i >= 0 ? i + 1 : place.length();
    }

    public static String getProvince(String number) {
        String place = getPlace(number);
        return place.substring(0, getProvinceEnd(place));
    }

    public static String getCity(String number) {
        String place = getPlace(number);
        return place.substring(getProvinceEnd(place));
    }
}
