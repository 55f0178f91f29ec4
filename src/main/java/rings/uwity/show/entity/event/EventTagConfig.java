/*
 * Four distinct int constants that serve as event tag values.
 */
package rings.uwity.show.entity.event;

public interface EventTagConfig {
    int TAG_VIP_DIALOG_CLOSE = 10000;
    int TAG_SWITCH_SUCCESS = 99996;
    int TAG_REFRESH_USER_ERROR = 99997;
    int TAG_FINISH_VIP_ACT = 99998;
}
