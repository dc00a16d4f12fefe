/*
 * Keeps a list of Message objects behind one ReentrantLock, storing each id at most once through
 * AddOrUpdate. Lookups go by position or by id, and the min id, max id and unacknowledged check
 * each scan the whole list under the lock.
 */
package pl.norvevia.Data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

public class MessageBuffer {
	private final ArrayList<Message> messageList = new ArrayList<Message>();
	private final ReentrantLock locker = new ReentrantLock();

	/**
	 * Never replaces an entry: if a message with the same id is present, the new one is ignored
	 * and the old one stays.
	 */
	public void AddOrUpdate(final Message theMessage) {
		locker.lock();
		try {
			Message tmpMessage;
			for (Iterator<Message> iter = messageList.iterator(); iter.hasNext(); ){
				tmpMessage = iter.next();
				if(tmpMessage.getId() == theMessage.getId())
					return;
			}
			messageList.add(theMessage);

		} finally {
			locker.unlock(); // zawsze
		}
	}

	/**
	 * An out-of-range index is not caught here, and ArrayList.get throws
	 * IndexOutOfBoundsException.
	 */
	public Message Get( int theIndex) {
		locker.lock();
		try {
			return messageList.get(theIndex);

		} finally {
			locker.unlock(); // zawsze
		}
	}

	/**
	 * Returns the first message with this id, or null when there is none.
	 */
	public Message GetById( int theId) {
		locker.lock();
		try {
			Message tmpMessage;
			for (Iterator<Message> iter = messageList.iterator(); iter.hasNext(); ){
				tmpMessage = iter.next();
				if(tmpMessage.getId() == theId)
					return tmpMessage;
			}
			return null;
		} finally {
			locker.unlock(); // zawsze
		}
	}


	public int Count() {
		locker.lock();
		try {
			return messageList.size();

		} finally {
			locker.unlock(); // zawsze
		}
	}

	/**
	 * Starts at 0, so an empty list, or one whose ids are all negative, gives 0.
	 */
	public int GetMaxId(){
		int maxValue = 0;

		locker.lock();
		try {
			Message tmpMessage;
			for (Iterator<Message> iter = messageList.iterator(); iter.hasNext(); ){
				tmpMessage = iter.next();
				maxValue = Math.max(maxValue, tmpMessage.getId());
			}
		} finally {
			locker.unlock(); // zawsze
		}
		return maxValue;
	}
	/**
	 * Starts at Integer.MAX_VALUE, so an empty list gives Integer.MAX_VALUE rather than 0.
	 */
	public int GetMinId(){
		int minValue = Integer.MAX_VALUE;

		locker.lock();
		try {
			Message tmpMessage;
			for (Iterator<Message> iter = messageList.iterator(); iter.hasNext(); ){
				tmpMessage = iter.next();
				minValue = Math.min(minValue, tmpMessage.getId());
			}
		} finally {
			locker.unlock(); // zawsze
		}
		return minValue;
	}

	/**
	 * A message counts as unacknowledged when getAcknowledgeTime returns null, and the scan stops
	 * at the first one found.
	 */
	public boolean IsAnyNotAcknowledgedMessage(){
		boolean isAnyNotAcknowledged = false;
		locker.lock();
		try {
			Message tmpMessage;
			for (Iterator<Message> iter = messageList.iterator(); iter.hasNext(); ){
				tmpMessage = iter.next();
				if(tmpMessage.getAcknowledgeTime() == null){
					isAnyNotAcknowledged = true;
					break;
				}
			}
		} finally {
			locker.unlock(); // zawsze
		}
		return isAnyNotAcknowledged;

	}


}
