/*
 * Turns a JSON array of possible duplicate photo pairs into DupPair objects. Each pair holds its
 * two Side records plus dist and worse, read with defaults when keys are missing. has and
 * Side.worseOf let callers check a pair by photo id.
 */
package com.ralrinex.app;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**可能重复的一对照片。一张照片可以在好几对里出现。
 *
 * worse 是两张里较差那张的 id。*/
public final class DupPair
{
	public final int dist;
	public final int worse;
	public final Side a;
	public final Side b;
	public boolean picked;

	public DupPair(JSONObject j)
	{
		dist = j.optInt("dist", 0);
		worse = j.optInt("worse", 0);
		a = new Side(j.optJSONObject("a"));
		b = new Side(j.optJSONObject("b"));
	}

	public boolean has(int pid)
	{
		return a.id == pid || b.id == pid;
	}

	public static DupPair[] of(JSONArray array)
	{
		if (array == null || array.length() == 0) return new DupPair[0];
		ArrayList<DupPair> out = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject j = array.optJSONObject(i);
			if (j == null) continue;
			DupPair p = new DupPair(j);
			// Drops a pair if either side lacks a positive id, including a missing side object,
			// which Side turns into id 0.
			if (p.a.id <= 0 || p.b.id <= 0) continue;
			out.add(p);
		}
		return out.toArray(new DupPair[0]);
	}

	/**一对里一边的照片。*/
	public static final class Side
	{
		public final int id;
		public final int time;
		public final int stars;
		public final String type;

		Side(JSONObject j)
		{
			// With no side object, the defaults match the optX fallbacks below, so a missing side
			// and an empty object give the same values.
			if (j == null)
			{
				id = 0;
				time = 0;
				stars = 3;
				type = "photo";
				return;
			}
			id = j.optInt("id", 0);
			time = j.optInt("time", 0);
			stars = j.optInt("stars", 3);
			type = j.optString("type", "photo");
		}

		/**这一张是不是被标成较差的那张。*/
		public boolean worseOf(DupPair p)
		{
			// The id > 0 check stops an id-less side from matching a pair whose worse defaulted to
			// 0.
			return id > 0 && id == p.worse;
		}
	}
}
