/*
 * Stand-in for the platform's MetaCategory: the kinds of metadata this project reads.
 */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form,
    Entity
}
