;define('jazz.app.theming.currentTheme', function() {
	// Which parts of the active theme are present; the page loads the theme's CSS and JS through _theming.
	var theme = {
		aboveBanner: %{aboveBanner},
		footerLeft: %{footerLeft},
		footerCenter: %{footerCenter},
		footerRight: %{footerRight},
		themeJs: %{themeJs},
		themeCss: %{themeCss}
	};
	dojo.setObject('jazz.app.theming.currentTheme', theme);
	return theme;
});
