/*
 * Stand-in for the platform's DataEntityPropertyCollection: the properties of an entity type, in
 * schema order.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
}
