/*
 * Package-private single-method callback that receives a success value of type E.
 */
package cn.dradeno.like3phone.inventory.callback;

interface Callback<E> {

    void accept(E successMsg);
}
