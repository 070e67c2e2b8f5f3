package sts.common;

/**
 * Title:        Common utility classes
 * Description: Queue built around a circular array object, expanded as required.
 */
 
public class Queue {
    public static final int DEFAULT_QUEUE_LENGTH = 5;
    public static final double DEFAULT_EXPANSION_FACTOR = 1.5;

    private Object [] queue;                  // Array to use for storing queue entries
    private int tail;                                 // Index one past tail of queue
    private int head;                                // Index of head of queue
    private double ef;                            // The expansion factor

    /**
     * Default Queue constructor sets the queue up with the default capacity
     */
    public Queue() {
        this(DEFAULT_QUEUE_LENGTH, DEFAULT_EXPANSION_FACTOR);
    }

    /**
     * Queue constructor which allows the caller to set the initial queue size
     */
    public Queue(int length) {
         this(length, DEFAULT_EXPANSION_FACTOR);
    }

    /**
     * Queue constructor which allows the caller to set the initial queue size plus the queue expansion factor
     * @param length
     * @param expansionFactor
     */
    public Queue(int length, double expansionFactor) {
        queue = new Object[length];
        head = tail = 0;
        ef = (expansionFactor < 1.0) ? 1.0 : expansionFactor;
    }

    /**
     * Private method to allow the expansion of the queue as required.
     */
    private void expand() {

        // Capacity grows by the expansion factor, e.g. 5 * 1.5 gives 7; the truncated product can
        // equal the old length, as with factor 1.0 or a length of 1.
        int newLength = (int)(queue.length * ef);
        if (newLength == queue.length) {
            ++newLength;  // Ensure we get a new queue length
        }
        Object [] newQueue = new Object[newLength];
        int i = head;
        int j = 0;
        // Copies entries in queue order, so the head lands at index 0 and the wrapped part follows
        // it.
        while (i != tail) {
            newQueue[j] = queue[i];
            i = (i+1)%(queue.length);
            ++j;
        }

        // Same count as size(), worked out before the array is swapped, because the modulus must
        // be the old length.
        if (tail < head) {
            tail = (tail + queue.length - head);
        } else {
            tail = (tail - head);
        }
        head = 0;
        queue = newQueue;
    } //end expand

    /**
     *  Removes and returns the element at the front of a queue. This is a synchronized method
     */
    public synchronized Object shift() {

        // Equal indices mean empty. One slot is always left unused so that a full queue never
        // looks the same as an empty one.
        if (head == tail) {
            return null;
        } else {
            Object object = queue[head];

            queue[head] = null;     //nullify head

            head = (head+1)%(queue.length);     //Then increment

            return object;
        }
    }

    /**
     * Add an element to the front of the queue. This is a synchronized method
     */
    public synchronized void unshift(Object object) {

        // expand x to desired size
        if ( (head - 1 + queue.length) %queue.length == tail) {
            expand();
        }

        // Adding the length before the modulo keeps the index non-negative when head is 0.
        head = (head - 1 + queue.length)%(queue.length);
        queue[head] = object;
    }

    /**
     * Takes the last entry off the queue. This is a synchronized method
     */
    public synchronized Object pop() {

        if (head == tail) {
            return null;
        } else {
            // Tail is one past the last entry, so it has to step back before the entry is read.
            tail = (tail - 1 + queue.length)%(queue.length);     //Decrement first
            Object object = queue[tail];

            queue[tail] = null;         //then nullify;

            return object;
        }

    } // end pop

    /**
     *  Add an element to the tail of the queue. This is a synchronized method
     */
    public synchronized void push(Object object) {

        // expand x to desired size
        if ( (tail + 1) %queue.length == head) {
            expand();
        }

         queue[tail] = object;

         tail = (tail + 1) % (queue.length);

    }

    /**
     * Returns the object at position "i" on the queue
     */
    public synchronized Object get(int i) throws ArrayIndexOutOfBoundsException {

        // Index 0 is the head, so indices are relative to head rather than to the array.
        if (i >= size() || i < 0) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        i = (i + head)%(queue.length);

        return queue[i];
    }

    /**
     * Return the size of the queue, that is, the number of objects in it at that time.
     */
    public synchronized int size() {
        if(tail < head) {
            return (tail + queue.length - head);
        } else {
            return (tail - head);
        }
    }

    public synchronized void clear() {
        head = tail = 0;
        // A one-slot array holds no entries, so the next push or unshift expands at once.
        queue = new Object[1];
    }
} //end Queue
