package com.dornemex.eas.base.attachment;

import com.dornemex.bos.BOSException;

/**
 * Stand-in for the host's attachment-to-bill link service.
 */
public interface IBoAttchAsso {
    String[] getAttchIDsByBoID(String boID) throws BOSException;
}
