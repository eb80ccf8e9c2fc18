package store.tastyplay.stitchdesk

import android.app.Application
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun HelpScreen(model: StitchViewModel) {
    // Held with remember rather than rememberSaveable, so the license section starts collapsed
    // whenever this screen enters composition again, including after a configuration change.
    var licenseOpen by remember { mutableStateOf(false) }
    // Padding comes before verticalScroll, so the 16dp inset stays fixed while the content scrolls
    // inside it. Scrolling is needed because the full license text can be far taller than the
    // screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("\u041A\u0440\u0435\u0441\u0442\u0438\u043A \u0437\u0430 \u043A\u0440\u0435\u0441\u0442\u0438\u043A\u043E\u043C", style = MaterialTheme.typography.headlineSmall)
        // Passes the current value, the allowed values, a label mapper and the callback that
        // applies a pick.
        Choice(
            model.book.theme,
            listOf("warm", "sage", "dark"),
            {
                // Anything other than "warm" or "sage" gets the third label, so an unexpected
                // stored theme value still shows a label instead of failing.
                when (it) {
                    "warm" -> "\u0422\u0451\u043F\u043B\u0430\u044F"
                    "sage" -> "\u0417\u0435\u043B\u0451\u043D\u0430\u044F"
                    else -> "\u0422\u0451\u043C\u043D\u0430\u044F"
                }
            },
            model::theme
        )
        Space()

        Info(
            "\u0421\u0445\u0435\u043C\u044B \u0440\u0430\u0431\u043E\u0442\u0430\u044E\u0442 \u0431\u0435\u0437 \u0441\u0435\u0442\u0438 \u0438 \u0430\u043A\u043A\u0430\u0443\u043D\u0442\u0430. " +
                "\u0421\u043E\u0445\u0440\u0430\u043D\u0435\u043D\u0438\u0435 \u0438 \u043F\u0435\u0440\u0435\u0434\u0430\u0447\u0430 PDF/CSV \u2014 " +
                "\u0440\u0430\u0437\u043E\u0432\u0430\u044F \u043F\u043E\u043A\u0443\u043F\u043A\u0430 PRO \u0447\u0435\u0440\u0435\u0437 Lava; \u0434\u043B\u044F " +
                "\u043F\u043E\u043A\u0443\u043F\u043A\u0438 \u0438 \u043F\u043E\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043D\u0438\u044F \u0434\u043E\u0441\u0442\u0443\u043F\u0430 " +
                "\u043D\u0443\u0436\u0435\u043D \u0438\u043D\u0442\u0435\u0440\u043D\u0435\u0442. " +
                "\u041A\u043B\u0435\u0442\u043A\u0430 \u2014 \u043F\u043E\u043B\u043D\u044B\u0439 \u043A\u0440\u0435\u0441\u0442. " +
                "\u0412 \u0440\u0435\u0436\u0438\u043C\u0435 \u00AB\u0414\u0432\u0438\u0433\u0430\u0442\u044C\u00BB \u0434\u043E\u0441\u0442\u0443\u043F\u043D\u044B " +
                "\u0434\u0432\u0438\u0436\u0435\u043D\u0438\u0435 \u0438 \u043C\u0430\u0441\u0448\u0442\u0430\u0431 " +
                "\u0434\u0432\u0443\u043C\u044F \u043F\u0430\u043B\u044C\u0446\u0430\u043C\u0438; \u043A\u043D\u043E\u043F\u043A\u0438 " +
                "\u043C\u0430\u0441\u0448\u0442\u0430\u0431\u0430 \u0440\u0430\u0431\u043E\u0442\u0430\u044E\u0442 \u0432\u0441\u0435\u0433\u0434\u0430. " +
                "\u00AB\u041A\u043B\u0435\u0442\u043A\u0430\u00BB \u043F\u043E\u0437\u0432\u043E\u043B\u044F\u0435\u0442 " +
                "\u0442\u043E\u0447\u043D\u043E \u0432\u0432\u0435\u0441\u0442\u0438 \u043A\u043E\u043E\u0440\u0434\u0438\u043D\u0430\u0442\u044B."
        )
        Space()

        Info(
            "\u041E\u0442\u043C\u0435\u0442\u043A\u0438 \u0441\u043E\u0445\u0440\u0430\u043D\u044F\u044E\u0442\u0441\u044F " +
                "\u0432\u043C\u0435\u0441\u0442\u0435 \u0441\u043E \u0441\u0445\u0435\u043C\u043E\u0439. " +
                "\u0418\u0437\u043C\u0435\u043D\u0435\u043D\u0438\u0435 \u0446\u0432\u0435\u0442\u0430 " +
                "\u043A\u043B\u0435\u0442\u043A\u0438 \u0441\u043D\u0438\u043C\u0430\u0435\u0442 \u0435\u0451 " +
                "\u043E\u0442\u043C\u0435\u0442\u043A\u0443. " +
                "\u041F\u043E\u0441\u043B\u0435\u0434\u043D\u0438\u0435 30 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0439 " +
                "\u043C\u043E\u0436\u043D\u043E \u043E\u0442\u043C\u0435\u043D\u0438\u0442\u044C, " +
                "\u043F\u043E\u043A\u0430 \u0441\u0445\u0435\u043C\u0430 \u043E\u0442\u043A\u0440\u044B\u0442\u0430. " +
                "\u0423\u0447\u0435\u0431\u043D\u044B\u0435 \u0440\u0438\u0441\u0443\u043D\u043A\u0438 \u2014 " +
                "\u0441\u043E\u0431\u0441\u0442\u0432\u0435\u043D\u043D\u044B\u0435 \u043F\u0440\u0438\u043C\u0435\u0440\u044B; " +
                "\u0434\u0435\u043B\u0430\u0439\u0442\u0435 \u043A\u043E\u043F\u0438\u0438 " +
                "\u043F\u0435\u0440\u0435\u0434 \u044D\u043A\u0441\u043F\u0435\u0440\u0438\u043C\u0435\u043D\u0442\u0430\u043C\u0438."
        )
        Space()

        Info(
            "\u0421\u0432\u043E\u0438\u0445 \u0441\u0445\u0435\u043C \u0434\u043E 40, \u0440\u0430\u0437\u043C\u0435\u0440 8\u2013256, " +
                "\u0446\u0432\u0435\u0442\u043E\u0432 \u0434\u043E 48, \u043B\u0438\u0447\u043D\u044B\u0445 " +
                "\u043F\u0430\u043B\u0438\u0442\u0440 \u0434\u043E 12. \u0424\u043E\u0442\u043E \u0434\u043E 16 \u041C\u0438\u0411 " +
                "/ 100 \u043C\u0435\u0433\u0430\u043F\u0438\u043A\u0441\u0435\u043B\u0435\u0439. " +
                "\u0424\u0430\u0439\u043B \u043A\u043D\u0438\u0433\u0438 \u0434\u043E 6 \u041C\u0438\u0411. " +
                "\u041A\u043E\u043F\u0438\u044F \u0431\u0435\u0437 \u043F\u0430\u0440\u043E\u043B\u044F; " +
                "\u0438\u0441\u0445\u043E\u0434\u043D\u044B\u0435 \u0444\u043E\u0442\u043E \u043D\u0435 \u0445\u0440\u0430\u043D\u044F\u0442\u0441\u044F."
        )
        Space()

        Text(
            "\u0426\u0432\u0435\u0442 \u043D\u0430 \u044D\u043A\u0440\u0430\u043D\u0435 " +
                "\u043F\u0440\u0438\u0431\u043B\u0438\u0437\u0438\u0442\u0435\u043B\u044C\u043D\u044B\u0439. " +
                "\u0424\u0438\u0440\u043C\u0435\u043D\u043D\u044B\u0445 \u043A\u0430\u0442\u0430\u043B\u043E\u0433\u043E\u0432 " +
                "\u043D\u0438\u0442\u043E\u043A, \u0438\u043C\u043F\u043E\u0440\u0442\u0430 " +
                "XSD/SAGA \u0438 \u0440\u0430\u0441\u043F\u043E\u0437\u043D\u0430\u0432\u0430\u043D\u0438\u044F " +
                "PDF \u043D\u0435\u0442. \u041A\u0430\u0443\u043D\u0442 \u0437\u0430\u0434\u0430\u0451\u0442 \u0447\u0438\u0441\u043B\u043E " +
                "\u043A\u0440\u0435\u0441\u0442\u0438\u043A\u043E\u0432 \u043D\u0430 \u0434\u044E\u0439\u043C; \u043F\u0440\u0438\u043F\u0443\u0441\u043A\u0438 " +
                "\u0438 \u0440\u0430\u0441\u0445\u043E\u0434 \u043D\u0438\u0442\u043E\u043A " +
                "\u043D\u0435 \u0440\u0430\u0441\u0441\u0447\u0438\u0442\u044B\u0432\u0430\u044E\u0442\u0441\u044F. " +
                "\u0420\u0438\u0441\u0443\u043D\u043E\u043A \u0441\u043E\u0441\u0442\u043E\u0438\u0442 " +
                "\u0438\u0437 \u043F\u043E\u043B\u043D\u044B\u0445 \u043A\u0440\u0435\u0441\u0442\u043E\u0432, " +
                "\u0431\u0435\u0437 \u0431\u044D\u043A\u0441\u0442\u0438\u0447\u0430 \u0438 \u0434\u043E\u043B\u0435\u0439."
        )
        Space()
        Text("\u041F\u043E\u0434\u0434\u0435\u0440\u0436\u043A\u0430: support@mail.example", style = MaterialTheme.typography.bodySmall)
        // Each tap flips the flag, so the same button both opens and closes the license section.
        TextButton(onClick = { licenseOpen = !licenseOpen }) {
            Text(if (licenseOpen) "\u0421\u043A\u0440\u044B\u0442\u044C \u043B\u0438\u0446\u0435\u043D\u0437\u0438\u0438" else "\u041E \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u0438 \u0438 \u043B\u0438\u0446\u0435\u043D\u0437\u0438\u0438")
        }
        // The resource is read only once this branch is shown, so the help screen itself never
        // touches the license file.
        if (licenseOpen) {
            // The bundled license text is read once and kept across recompositions.
            val license = remember {
                // This remember lives inside the conditional branch. Collapsing the section drops
                // the cached text, and reopening it reads the raw resource again. `use` closes the
                // stream even if readText throws. The read runs synchronously during composition.
                model.getApplication<Application>().resources.openRawResource(R.raw.apache_license).bufferedReader().use { it.readText() }
            }
            // The fixed header and the license body are joined with a blank line between them.
            Text(
                "\u0412\u044B\u0448\u0438\u0432\u043A\u0430 \u0440\u044F\u0434\u043E\u043C 1.0.0. " +
                    "\u0418\u0441\u0445\u043E\u0434\u043D\u044B\u0435 \u0443\u0447\u0435\u0431\u043D\u044B\u0435 " +
                    "\u0440\u0438\u0441\u0443\u043D\u043A\u0438 \u2014 \u0441\u043E\u0431\u0441\u0442\u0432\u0435\u043D\u043D\u044B\u0435. " +
                    "AndroidX, Jetpack Compose \u0438 " +
                    "kotlinx.coroutines \u0438\u0441\u043F\u043E\u043B\u044C\u0437\u0443\u044E\u0442\u0441\u044F " +
                    "\u043F\u043E Apache License 2.0.\n\n$license",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
