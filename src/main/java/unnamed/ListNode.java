/*
 * Singly linked node pairing an int key with a value.
 */
package unnamed;

class ListNode {
    int key;
    Object value;
    ListNode next;
}
