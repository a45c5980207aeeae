package com.privotec.measuremap.custom;

import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.utils.Logger;
import com.google.android.gms.maps.model.LatLng;

import java.util.AbstractSequentialList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A list of awesome points. This class enables to store position and additional information together in a powerful list
 */
public class AwesomePointsList extends AbstractSequentialList<AwesomePoint> implements List<AwesomePoint>, Deque<AwesomePoint>, Cloneable, java.io.Serializable {
    private static final long serialVersionUID = 876323262645176354L;

    private final static String TAG = "AwesomePointsList";

    /**
     * Mirror of the chain's positions, kept in list order so the map layer can take a plain
     * ArrayList; every method that links or unlinks a node must also insert or remove the matching
     * LatLng at the same index.
     */
    private ArrayList<LatLng> points;
    /**
     * Circular doubly linked chain where header is the last element, so header.next is the first;
     * null when empty.
     */
    private transient AwesomePoint header;
    private transient int size = 0;

    /**
     * Default constructor
     */
    public AwesomePointsList() {
        points = new ArrayList<LatLng>();
    }

    /**
     * Creates a list containing the given points
     * @param c the points to add
     */
    public AwesomePointsList(Collection<? extends AwesomePoint> c) {
        this();
        addAll(c);
    }

    /**
     * @return keep synchronized points in a LatLng (according Google Maps) ArrayList
     */
    public ArrayList<LatLng> getPoints() {
        return points;
    }

    /**
     * replace a point in the list
     * @param position the position in the list to set the point
     * @param newPoint the point to put into the list
     * @return the replaced point or null if the point was not replaced
     */
    public LatLng setPoint(int position, LatLng newPoint){
        LatLng point = null;
        if (points != null){
            point = points.set(position, newPoint);
        }

        return point;
    }

    /**
     * get a point from the list
     * @param position the position in the list to get the point
     * @return return the point or null if there is no point in that position
     */
    public LatLng getAsLatLng(int position) {
        LatLng point = null;
        if (points != null && points.size() > position){
            point = points.get(position);
        }
        return point;
    }

    @Override
    public AwesomePoint getFirst() {
        return size == 0 ? null : header.next;
    }

    @Override
    public AwesomePoint getLast() {
        return size == 0 ? null : header;
    }

    /**
     * updates all the index of all awesome points adjusting to the right value according the change in the list
     */
    public void updateIndexes(){
        if (header!=null){
            AwesomePoint temp = header.next;
            for(int i=0; i<size; i++){
                temp.index = i;
                temp = temp.next;
            }
        }
    }

    @Override
    public AwesomePoint removeFirst() {
        return remove(header.next);
    }

    @Override
    public AwesomePoint removeLast() {
        return remove(header);
    }

    @Override
    public void addFirst(AwesomePoint e) {
        addBefore(e, getFirst());
    }

    @Override
    public void addLast(AwesomePoint e) {
        add(e);
    }

    @Override
    public boolean contains(Object o) {
        return (indexOf(o) != -1);
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean add(AwesomePoint n) {

        // The position is appended before linking, so points stays in step with the new tail
        // index.
        points.add(n.getPosition());

        if (isEmpty()){
            header = n;
            n.prev = n;
            n.next = n;
        } else {
            // Splices n between the current last (header) and the first, then makes n the new
            // header; for a list A,B adding C gives B.next=C, C.next=A.
            n.prev = this.header;
            n.next = this.header.next;
            this.header.next = n;
            n.next.prev = n;
            this.header = n;
        }
        // The new tail takes index size, e.g. the fourth point gets index 3.
        n.index = size;
        size++;

        return true;
    }

    @Override
    public boolean addAll(Collection<? extends AwesomePoint> c) {
        return addAll(size, c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends AwesomePoint> c) {
        if (index < 0 || index > size)
            throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);
        Object[] a = c.toArray();
        int numNew = a.length;

        if (numNew == 0)
            return false;

        AwesomePoint e;
        for (int i=0; i<numNew; i++) {
            e = (AwesomePoint)a[i];
            // Elements are inserted one after another at index, index+1, so their order matches
            // the order of c; add(int, ...) links each node, sets the indexes and puts its position
            // at the same index in points.
            add(i+index, e);
        }

        return true;
    }

    @Override
    public void clear() {
        if (header != null){
            for (AwesomePoint e = header.next; e != header; ) {
                AwesomePoint next = e.next;
                e.prev = e.next = null;
                e = next;
            }
            header.next = header.prev = header;
        }
        size = 0;

        this.points.clear();
    }

    /**
     * return an Awesome Point from a DB id
     * @param pointId The id to search in the list
     * @return return the point or null if it is not in the list
     */
    public AwesomePoint getById (int pointId){
        for (AwesomePoint point : this) {
            if (point.getId() == pointId){
                return point;
            }
        }
        return null;
    }

    @Override
    public AwesomePoint get(int index) {
        return entry(index);
    }

    @Override
    public AwesomePoint set(int index, AwesomePoint element) {
        AwesomePoint e = entry(index);
        // element takes e's place in the chain and its position in points
        addBefore(element, e);
        remove(e);
        return e;
    }

    @Override
    public void add(int index, AwesomePoint element) {
        // For index==size the element is appended after the current last node.
        if (index == size) {
            add(element);
        } else {
            addBefore(element, entry(index));
        }
    }

    @Override
    public AwesomePoint remove(int index) {
        return remove(entry(index));
    }

    /**
     * find an awesome point in the list by it index
     * @param index the index to find
     * @return return an awesome point or the first point in the list when index is out of range
     */
    private AwesomePoint entry(int index) {
        AwesomePoint e;
        if (index >= 0 && index < size) {
            e = header;
            // Walks forward from the first node for the lower half and backward from the last for
            // the upper half; for size 10 and index 7 that is two steps back from header.
            if (index < (size >> 1)) {
                for (int i = 0; i <= index; i++)
                    e = e.next;
            } else {
                // Starting at header (index size-1), each prev step lowers the index by one.
                for (int i = size - 1; i > index; i--)
                    e = e.prev;
            }
        } else {
            // out of range: fall back to the first point
            e = getFirst();
        }

        return e;
    }

    @Override
    public int indexOf(Object o) {
        int index = 0;
        if (o != null && header != null) {
            // header is the last node, so a match on it is index size-1.
            if (o.equals(header))
                return size-1;
            if (o.equals(header.next))
                return index;
            index = 0;
            for (AwesomePoint e = header.next; e != header; e = e.next) {
                if (o.equals(e))
                    return index;
                index++;
            }
        }
        return -1;
    }

    @Override
    public int lastIndexOf(Object o) {
        // Walks backward from the last node; index is decremented before each test, so the first
        // node checked reports size-1.
        int index = size;
        if (o == null) {
            AwesomePoint e = header;
            for (int i = size-1; i>=0; i--) {
                index--;
                if (e == null)
                    return index;
                e = e.prev;
            }
        } else {
            AwesomePoint e = header;
            for (int i = size-1; i>=0; i--) {
                index--;
                if (o.equals(e))
                    return index;
                e = e.prev;
            }
        }
        return -1;
    }

    @Override
    public AwesomePoint peek() {
        return (size==0 ? null : getFirst());
    }

    @Override
    public AwesomePoint element() {
        return getFirst();
    }

    @Override
    public AwesomePoint poll() {
        return (size==0 ? null : removeFirst());
    }

    @Override
    public AwesomePoint remove() {
        return removeFirst();
    }

    @Override
    public boolean offer(AwesomePoint e) {
        return add(e);
    }

    @Override
    public boolean offerFirst(AwesomePoint e) {
        addFirst(e);
        return true;
    }

    @Override
    public boolean offerLast(AwesomePoint e) {
        addLast(e);
        return true;
    }

    @Override
    public AwesomePoint peekFirst() {
        return (size==0 ? null : getFirst());
    }

    @Override
    public AwesomePoint peekLast() {
        return (size==0? null : getLast());
    }

    @Override
    public AwesomePoint pollFirst() {
        return (size==0 ? null : removeFirst());
    }

    @Override
    public AwesomePoint pollLast() {
        return (size==0 ? null : removeLast());
    }

    @Override
    public void push(AwesomePoint e) {
        addFirst(e);
    }

    @Override
    public AwesomePoint pop() {
        return removeFirst();
    }

    @Override
    public boolean removeFirstOccurrence(Object o) {
        return remove(o);
    }

    @Override
    public boolean removeLastOccurrence(Object o) {
        if (o == null) {
            for (ListIterator<AwesomePoint> itr = listIterator(size); itr.hasPrevious(); ) {
                AwesomePoint e = itr.previous();
                if (e == null) {
                    remove(e);
                    return true;
                }
            }
        } else {
            for (ListIterator<AwesomePoint> itr = listIterator(size); itr.hasPrevious(); ) {
                AwesomePoint e = itr.previous();
                if (o.equals(e)) {
                    remove(e);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public ListIterator<AwesomePoint> listIterator(int index) {
        return new ListItr(index);
    }

    private class ListItr implements ListIterator<AwesomePoint> {
        /**
         * null stands for "nothing returned yet"; set() compares against it. header is the last
         * element, so it cannot stand for that.
         */
        private AwesomePoint lastReturned = null;
        private AwesomePoint next;
        private int nextIndex;
        ListItr(int index) {
            if (index < 0 || index > size)
                throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);
            // Same half-split as entry(): from the front for the lower half, from the node after
            // header backward for the upper half, leaving next on the node at index.
            if (index < (size >> 1)) {
                next = header.next;
                for (nextIndex=0; nextIndex<index; nextIndex++)
                    next = next.next;
            } else {
                // The node after the last (header) is the first, which stands at index size.
                next = getFirst();
                for (nextIndex=size; nextIndex>index; nextIndex--)
                    next = next.prev;
            }
        }

        @Override
        public boolean hasNext() {
            return nextIndex != size;
        }

        @Override
        public AwesomePoint next() {
            if (nextIndex == size)
                throw new NoSuchElementException();

            lastReturned = next;
            next = next.next;
            nextIndex++;
            return lastReturned;
        }

        @Override
        public boolean hasPrevious() {
            return nextIndex != 0;
        }

        @Override
        public AwesomePoint previous() {
            if (nextIndex == 0)
                throw new NoSuchElementException();

            lastReturned = next = next.prev;
            nextIndex--;
            return lastReturned;
        }

        @Override
        public int nextIndex() {
            return nextIndex;
        }

        @Override
        public int previousIndex() {
            return nextIndex-1;
        }

        @Override
        public void remove() {
            // The successor is saved first because unlinking clears lastReturned.next.
            AwesomePoint lastNext = lastReturned.next;
            try {
                AwesomePointsList.this.remove(lastReturned);
            } catch (NoSuchElementException e) {
                throw new IllegalStateException();
            }
            // After previous(), the cursor stands on lastReturned (nextIndex is its index), so it
            // moves to the saved successor; after next(), the removed node lay before the cursor,
            // so nextIndex drops by one. In a one-element chain next equals lastReturned either way.
            if (nextIndex == lastReturned.index)
                next = lastNext;
            else
                nextIndex--;
            lastReturned = null;
        }

        @Override
        public void set(AwesomePoint e) {
            if (lastReturned == null)
                throw new IllegalStateException();
            // e takes lastReturned's place in the chain and its position in points
            AwesomePointsList.this.set(lastReturned.index, e);
            if (next == lastReturned)
                next = e;
            lastReturned = e;
        }

        @Override
        public void add(AwesomePoint e) {
            lastReturned = null;
            // At the end the element is appended; before the first node it would become the first.
            if (nextIndex == size)
                AwesomePointsList.this.add(e);
            else
                addBefore(e, next);
            nextIndex++;
        }
    }

    private class DescendingIterator implements Iterator {
        /**
         * Starts past the end so each call to previous() walks back toward the first element.
         */
        final ListItr itr = new ListItr(size());
        @Override
        public boolean hasNext() {
            return itr.hasPrevious();
        }
        @Override
        public AwesomePoint next() {
            return itr.previous();
        }
        @Override
        public void remove() {
            itr.remove();
        }
    }

    /**
     * Inserts the specified element before the specified awesome point.
     *
     * @throws (NullPointerException if the specified element is null)
     */
    public AwesomePoint addBefore(AwesomePoint newEntry, AwesomePoint indexNode) {

        // The first element links to itself in both directions and becomes header.
        if (isEmpty()){
            points.add(newEntry.getPosition());
            header = newEntry;

            newEntry.prev = newEntry;
            newEntry.next = newEntry;
        } else {
            // Relies on indexNode.index being current, since it decides where the LatLng goes in
            // points.
            points.add(indexNode.index, newEntry.getPosition());

            newEntry.next = indexNode;
            newEntry.prev = indexNode.prev;
            newEntry.prev.next = newEntry;
            newEntry.next.prev = newEntry;
        }

        size++;
        // Renumbers the new node and every node after it, so later removals find their positions.
        updateIndexes();
        return newEntry;
    }

    /**
     * Removes the specified entry from the list.
     * Note: This method assumes that 'AwesomePoint.index' of the entry is
     * still correct, since it is used to remove the matching position from
     * the points list.
     *
     * @return the removed entry, or null if the list is empty
     */
    public AwesomePoint remove(AwesomePoint e) {
        // Uses the node's stored index to find its LatLng, so indexes must be current before
        // calling.
        return remove(e, e.index);
    }

    private AwesomePoint remove(AwesomePoint e, int pointsIndex) {
        if (isEmpty()) {
            e = null;
        }
        else {
            Logger.i(TAG, "Removing point at: " + e.index + "; rIndex=" + pointsIndex);

            // A stale or too-large index leaves points unchanged instead of throwing.
            if (points.size() > pointsIndex){
                points.remove(pointsIndex);
            }

            if (size == 1){
                header = null;
            } else {
                // Removing the last node moves header back to its predecessor so header still
                // marks the tail.
                if (e.equals(header)){
                    header = e.prev;
                }
                e.prev.next = e.next;
                e.next.prev = e.prev;
                e.next = e.prev = null;
            }

            size--;

            // Renumbers every node after the unlink, so a removal costs a full walk of the list.
            updateIndexes();
        }
        return e;
    }

    /**
     * Returns an extraction of contiguous nodes in this list from `start` to `end` (inclusive),
     * removing them from this list. When `keepCommon` is set, the points at `start` and `end`
     * stay in this list and copies of them are put into the extraction.
     * @return the "cutted parts" of this list
     */
    public AwesomePointsList extract(int start, int end, boolean keepCommon){

        if (start > end)
            throw new IllegalArgumentException("Start index cannot be higher than end");

        // Local copy of the size taken before any removal; the loop below changes this.size.
        int size = this.size;

        // Only a difference of exactly size takes the whole list; end-start for a full range is
        // size-1, so that case goes through the loop.
        if (end - start == size) {
            AwesomePointsList list = new AwesomePointsList(this);
            this.clear();
            return list;
        } else {
            // initial setup
            AwesomePoint current = get(start);

            AwesomePointsList removed = new AwesomePointsList();

            for(int i = start; i<end+1; i++){

                // The successor is read before the node may be unlinked or replaced by a clone.
                AwesomePoint next = current.next;

                if (i<=end){
                    // Renumbers the taken node relative to the extraction, e.g. start 3 gives
                    // indexes 0, 1, 2.
                    current.index = i - start;

                    // With keepCommon the boundary nodes stay here and clones go to the
                    // extraction, so both lists share the endpoint positions.
                    if (keepCommon && i == start) {
                        current = current.deepClone();
                    } else  if (keepCommon && i == end){
                        current = current.deepClone();
                    } else {
                        // The loop index i is passed as the position to drop from points.
                        remove(current, i);
                    }

                    removed.add(current);
                }

                current = next;
            }
            // Rebuilds points and every node's index from the chain after the removals.
            updatePointsList();

            return removed;
        }
    }

    /**
     * synchronize the points arrayList with the content of the list (based on the AwesomePoint position)
     */
    public void updatePointsList() {
        if (points != null){
            points.clear();
        } else {
            points = new ArrayList<LatLng>();
        }

        int i = 0;
        for (AwesomePoint ap : this){
            // Indexes are reassigned here in chain order, 0 to size-1.
            ap.index = i++;
            points.add(ap.getPosition());
        }
    }

    @Override
    public Iterator<AwesomePoint> descendingIterator() {
        return new DescendingIterator();
    }

    @Override
    public Object clone() {
        AwesomePointsList clone;
        try {
            clone = (AwesomePointsList) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }

        // Put clone into "virgin" state with its own chain and points
        clone.header = null;
        clone.points = new ArrayList<LatLng>();
        clone.size = 0;

        // Initialize clone with copies of our elements, since a node links into one list only
        for (AwesomePoint e : this)
            clone.add(e.deepClone(e.getId()));

        return clone;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object[] toArray() {
        Object[] result = new Object[size];
        if (header!=null){
            int i = 0;
            AwesomePoint e = header.next;
            while (i < size) {
                result[i++] = e;
                e = e.next;
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T[] toArray(T[] a) {
        // An empty list returns the caller's array untouched, without writing a null terminator.
        if (size == 0 || header==null){
            return a;
        } else {
            if (a.length < size){
                a = (T[])java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), size);
            }

            int i = 0;
            Object[] result = a;
            AwesomePoint e = header.next;

            while (i < size) {
                result[i++] = e;
                e = e.next;
            }

            // Per the toArray contract, the slot after the last element is set to null when the
            // array is larger.
            if (a.length > size){
                a[size] = null;
            }

            return a;
        }
    }

    /**
     * Save the state of the list to a stream (i.e., serialize it).
     *
     * @serialData The size of the list (the number of elements it
     *             contains) is emitted (int), followed by all of its
     *             elements (each an Object) in the proper order.
     */
    private void writeObject(java.io.ObjectOutputStream s) throws java.io.IOException {
        // Write out any hidden serialization magic
        s.defaultWriteObject();

        // Write out size
        s.writeInt(size);

        // Write out all elements in the proper order.
        AwesomePoint e = getFirst();
        // Writes elements from the first node (header.next) to the last.
        for (int i=0; i<size; i++) {
            s.writeObject(e);
            e = e.next;
        }
    }

    /**
     * Reconstitute the list from a stream (i.e., deserialize it).
     */
    private void readObject(java.io.ObjectInputStream s) throws java.io.IOException, ClassNotFoundException {
        // Read in any hidden serialization magic
        s.defaultReadObject();

        // Read in size
        int size = s.readInt();

        // header is transient and null here, so the chain starts empty; points came with
        // defaultReadObject and is refilled as each element is appended
        points.clear();

        // Read in all elements in the proper order.
        for (int i=0; i<size; i++)
            add((AwesomePoint)s.readObject());
    }
}
