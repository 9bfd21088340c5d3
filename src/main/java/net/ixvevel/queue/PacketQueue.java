/*
 * Holds packets in a priority queue ordered by their compareTo and hands out the head as an
 * OrderedPacket, whose close removes it. Empty heads are closed and dropped on the way. rewind
 * moves every queued packet to a pending queue and back, splitting those that fit within a length
 * budget of limit.
 */
package net.ixvevel.queue;

import java.util.PriorityQueue;

class PacketQueue {
    private final PacketList pending = new PacketList();
    private final PacketList queue = new PacketList();
    private final int limit;

    public PacketQueue(int limit) {
        this.limit = limit;
    }

    private OrderedPacket wrapHead(Packet packet) throws PacketException {
        if (packet.length() <= 0) {
            // A head with length zero or less is closed and removed, then the next head is tried;
            // the result is null once the queue is empty.
            packet.close();
            queue.poll();
            return current();
        }
        return new OrderedPacket(packet, queue);
    }

    private void requeuePending() throws PacketException {
        int remaining = limit;
        for (Packet packet : pending) {
            int len = packet.length();
            // Packets are taken in iterator order, which for a PriorityQueue is not priority
            // order. With limit 100 and lengths 30 then 80, the first is split and leaves 70, so
            // the 80 goes back unsplit. A null split result drops that packet.
            if (len <= remaining) {
                packet = packet.split();
                remaining -= len;
            }
            if (packet != null) {
                queue.offer(packet);
            }
        }
        pending.clear();
    }

    public OrderedPacket current() throws PacketException {
        Packet packet = queue.peek();

        return packet == null ? null : wrapHead(packet);
    }

    public OrderedPacket enqueue(Packet packet) throws PacketException {
        boolean add = queue.offer(packet);
        long id = packet.getId();

        if (!add) {
            throw new PacketException("Could not add packet " + id);
        }
        // Returns the current head, which may be a different packet from the one just added.
        return current();
    }

    public void closeAll() throws PacketException {
        for (Packet packet : queue) {
            packet.close();
        }
        queue.clear();
    }

    public void rewind() throws PacketException {
        Packet p = queue.peek();
        while (p != null) {
            p = queue.poll();
            if (p != null) {
                pending.offer(p);
            }
        }
        requeuePending();
    }

    public boolean hasFlagged() {
        for (Packet packet : queue) {
            if (packet.isFlagged()) {
                return true;
            }
        }
        return false;
    }

    public int totalLength() {
        int len = 0;
        for (Packet packet : queue) {
            len += packet.length();
        }
        return len;
    }

    @SuppressWarnings("serial")
    private class PacketList extends PriorityQueue<Packet> {
        public PacketList() {}
    }
}
