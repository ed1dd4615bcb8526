package com.dornemex.bos.dao;

import java.io.Serializable;

/**
 * Stand-in for the host's primary key; toString gives the key's value.
 */
public interface IObjectPK extends Serializable {
}
