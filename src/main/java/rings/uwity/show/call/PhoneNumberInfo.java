package rings.uwity.show.call;

/**
 * The province and city of a phone number. No served package maps Chinese number ranges to
 * places, so both are empty for now.
 */
public final class PhoneNumberInfo {
    public static String getProvince(String number) {
        return "";
    }

    public static String getCity(String number) {
        return "";
    }
}
