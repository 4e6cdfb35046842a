package unnamed;

public class IntMap {
 
    private ListNode[] buckets = new ListNode[16];

    public Object get(int key) {
        ListNode[] bucketArr = this.buckets;
        ListNode firstNode = bucketArr[(key & 0x7fffffff) % bucketArr.length];
        for (ListNode node = firstNode; node != null; node = node.next) {
            if (node.key == key) {
                return node.value;
            }
        }
        return null;
    }

}
