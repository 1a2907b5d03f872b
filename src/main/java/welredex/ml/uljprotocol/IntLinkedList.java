package welredex.ml.uljprotocol;

class IntLinkedList {


    /**
     * Linked-list node.
     */
    private static class Node {
        public int el;
        public Node next;

        public Node(int el, Node next) {
            this.el = el;
            this.next = next;
        }
    }

    private Node _head;
    private Node _tail;
    private int _size;

    public IntLinkedList() {
        // Invariant: head and tail are both null exactly when size is 0.
        _head = _tail = null;
        _size = 0;
    }

    /**
     * Add an element to the end of the list.
     *
     * @param el Element to add.
     */
    public void add(int el) {

        // add a node for the new element
        Node n = new Node(el, null);

        // update tail and head
        if (_tail != null) {
            _tail.next = n;
            _tail = n;
        } else {
            _head = n;
            _tail = n;
        }

        _size++;
    }

    /**
     * Return the number of elements in the list.
     *
     * @return Integer.
     */
    public int size() {
        return _size;
    }

    /**
     * Remove the first element.
     */
    public int removeFirst() {
        // Calling this on an empty list throws NullPointerException, so callers must check size()
        // first.
        int el = _head.el;
        _head = _head.next;
        _size--;
        // The tail is cleared as well so that the next add() starts a fresh list instead of
        // linking onto a removed node.
        if (_size == 0) _head = _tail = null;
        return el;
    }
}
