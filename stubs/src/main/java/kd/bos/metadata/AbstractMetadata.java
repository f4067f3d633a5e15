/*
 * Stand-in for the platform's AbstractMetadata: the base of form and entity metadata.
 */
package kd.bos.metadata;

public abstract class AbstractMetadata {
}
