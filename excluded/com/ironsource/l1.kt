/*
 * Assembles an ArrayList of o1 entries: three built from version, instanceId and adFormat, then up
 * to three more gated by the d, e and f flags.
 */
package com.ironsource

import com.ironsource.mediationsdk.IronSource

public class l1(
      private val version: String,
      private val instanceId: String,
      private val adFormat: IronSource.a_2,
      private val d: Boolean = false,
      private val e: Boolean = true,
      private val f: Boolean = true
) : m1 {
    public override fun a(): ArrayList<o1> {
          return arrayListOf<o1>().also { items ->
                items.add(n1.v(version))
                items.add(n1.x(instanceId))
                items.add(n1.a_2(adFormat))

                // With the defaults (d false, e and f true) the list holds five entries, in the
                // order of these add calls.
                if (d) {
                      items.add(n1.p(a_2.b))
                }
                if (e) {
                      items.add(n1.e_2(a_2.c))
                }
                if (f) {
                      items.add(n1.o(a_2.d))
                }
          }
    }

    public object a_2 {
        public const val b: Int = 1
        public const val c: Int = 1
        public const val d: Int = 1
    }
}
