/*
 * Generic event message made of an int tag naming the event, an optional int position and up to
 * two untyped payload objects. Each constructor fills a different subset of these. Anything not
 * passed keeps its default (position 0, payloads null). Receivers must therefore switch on the tag
 * to know which fields and payload types mean something, and must cast getObject1 and getObject2
 * themselves.
 */
package rings.uwity.show.entity.event;

public class EventBusBean {
    private int tag;
    private int position;
    private Object object1;
    private Object object2;

    public EventBusBean(int tag) {
        this.tag = tag;
    }

    public EventBusBean(int tag, int position, Object object1) {
        this.tag = tag;
        this.position = position;
        this.object1 = object1;
    }

    public EventBusBean(int tag, int position, Object object1, Object object2) {
        this.tag = tag;
        this.position = position;
        this.object1 = object1;
        this.object2 = object2;
    }

    public EventBusBean(int tag, int position) {
        this.tag = tag;
        this.position = position;
    }

    public EventBusBean(int tag, Object object1) {
        this.tag = tag;
        this.object1 = object1;
    }

    public EventBusBean(int tag, Object object1, Object object2) {
        this.tag = tag;
        this.object1 = object1;
        this.object2 = object2;
    }

    public Object getObject1() {
        return object1;
    }

    public Object getObject2() {
        return object2;
    }

    public int getPosition() {
        return position;
    }

    public int getTag() {
        return tag;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
