/*
 * Keeps one cache object for each of the type codes 3, 7 and 8, plus a shared one for every other
 * code, and each wraps its own io store created with that code. Saving turns a ca model into an
 * io.cl entry keyed by the request's p() and tagged with a time slot number. Reading turns the
 * entry back into a model with y_2.y and marks it before returning. A model whose if_() JSON has
 * save_type 1 is never saved, and the static y(ca) applies the same test.
 */
package com.bytedance.sdk.openadsdk.core.io.p;

import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.core.k.ca;
import com.bytedance.sdk.openadsdk.core.qx.x;
import com.bytedance.sdk.openadsdk.core.y_2;

import org.json.JSONObject;

public class p {
   private static final p TYPE_7_CACHE = new p(7);
   private static final p TYPE_8_CACHE = new p(8);
   private static final p TYPE_3_CACHE = new p(3);
   private static final p SHARED_CACHE = new p(0);
   private final io store;

   private p(int type) {
      this.store = new io(type);
   }

   public static p y(int type) {
      if (type != 3) {
         if (type != 7) {
            // Any code other than 3, 7 or 8 falls through to SHARED_CACHE, so codes 0 and 5 return
            // the same instance.
            return type != 8 ? SHARED_CACHE : TYPE_8_CACHE;
         } else {
            return TYPE_7_CACHE;
         }
      } else {
         return TYPE_3_CACHE;
      }
   }

   public void y(com.bytedance.sdk.openadsdk.dw.lu.lu.cl request, ca model, boolean flag) {
      if (request != null) {
         if (model != null) {
            int saveType;
            if (model.if_() != null) {
               saveType = model.if_().optInt("save_type");
            } else {
               saveType = 0;
            }

            // A missing if_() counts as save_type 0, so that model is stored.
            if (saveType != 1) {
               String key = request.p();
               String payload = com.bytedance.sdk.component.utils.y.cl(model.kv().toString());
               // three-hour time bucket
               long timeSlot = System.currentTimeMillis() / 1000L / 60L / 60L / 3L;
               // Slot arithmetic: 10,800,000 ms since the epoch is 3 hours, which gives slot 1,
               // and x.rh(model) is added to the slot before storing.
               long offset = x.rh(model);
               // mm() is taken as seconds and scaled to milliseconds.
               long expireMillis = model.mm() * 1000L;
               io.cl value = new io.cl(payload, model.jz(), expireMillis, model.pa());
               this.store.y(key, value, flag, timeSlot + offset);
            }
         }
      }
   }

   public ca y(String key, boolean flag, long timeSlot) {
      // Returns null when nothing is found, or when JSON parsing, y_2.y or any of the setters
      // throws.
      io.cl cached = this.store.y(key, flag, timeSlot);
      if (cached == null) {
         return null;
      } else {
         String json = com.bytedance.sdk.component.utils.y.lu(cached.lu);

         ca model;
         try {
            JSONObject jsonObject = new JSONObject(json);
            model = y_2.y(jsonObject);
            model.i(true);
            model.ws(101);
            model.h(cached.y);
            model.v(cached.io);
         } catch (Exception e) {
            return null;
         }

         return model;
      }
   }

   public void y(String key) {
      this.store.y(key);
   }

   public void cl(String key) {
      this.store.cl(key);
   }

   public void lu(String key) {
      this.store.lu(key);
   }

   public void y(String key, String value) {
      if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
         this.store.y(key, value);
      }
   }

   public void y(String key, String value, boolean flag) {
      if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
         this.store.y(key, value, flag);
      }
   }

   public void y() {
      this.store.y();
   }

   /**
    * A null model gives false; otherwise the result is true unless save_type is 1.
    */
   public static boolean y(ca model) {
      if (model == null) {
         return false;
      } else {
         int saveType;
         if (model.if_() != null) {
            saveType = model.if_().optInt("save_type");
         } else {
            saveType = 0;
         }

         return saveType != 1;
      }
   }
}
