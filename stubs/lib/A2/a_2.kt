// Stands for the animation library's vectorized float animation spec: each vector component runs its own float
// animation from [animations]. The app's SessionStore(o_2) does that same work, so this hands on to it.
package A2

import app.session.SessionStore
import o.X_2
import o.o_2

class a_2(animations: o_2) : X_2 by SessionStore(animations)
