/*
 * Looks up values by int key in 16 chained buckets, chosen by the key's non-negative remainder.
 */
package unnamed;

public class IntMap {
 
    private ListNode[] buckets = new ListNode[16];

    public Object get(int key) {
        ListNode[] bucketArr = this.buckets;
        for (ListNode node = bucketArr[(key & 0x7fffffff) % bucketArr.length]; node != null; node = node.next) {
            if (node.key == key) {
                return node.value;
            }
        }
        return null;
    }

}
