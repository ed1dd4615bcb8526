/*
 * Typed collection of EmailSendMessageInfo objects, where each method narrows its parameter or
 * casts its result and delegates to the matching AbstractObjectCollection method.
 */
package com.dornemex.eas.mobile;

import com.dornemex.bos.dao.AbstractObjectCollection;

public class EmailSendMessageCollection extends AbstractObjectCollection
{
  public EmailSendMessageCollection()
  {
    super(EmailSendMessageInfo.class);
  }
  public boolean add(EmailSendMessageInfo item) {
    return addObject(item);
  }
  public boolean addCollection(EmailSendMessageCollection item) {
    return addObjectCollection(item);
  }
  public boolean remove(EmailSendMessageInfo item) {
    return removeObject(item);
  }
  /**
   * Looks up by position; the Object overload below looks up by key.
   */
  public EmailSendMessageInfo get(int index) {
    return (EmailSendMessageInfo)getObject(index);
  }
  public EmailSendMessageInfo get(Object key){
    return (EmailSendMessageInfo)getObject(key);
  }
  public void set(int index, EmailSendMessageInfo item) {
    setObject(index, item);
  }
  public boolean contains(EmailSendMessageInfo item) {
    return containsObject(item);
  }
  /**
   * Overload resolution picks this only when the argument's static type is not
   * EmailSendMessageInfo, so it tests for a key rather than an item.
   */
  public boolean contains(Object key) {
    return containsKey(key);
  }
  public int indexOf(EmailSendMessageInfo item) {
    return super.indexOf(item);
  }
}
